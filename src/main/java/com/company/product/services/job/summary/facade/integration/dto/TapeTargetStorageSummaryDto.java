package com.company.product.services.job.summary.facade.integration.dto;

/**
 * Summary of a tape storage a job writes to: which one, what kind, and how many cartridges it
 * holds.
 */
public abstract class TapeTargetStorageSummaryDto {

    public abstract String getVid();

    public abstract TapeTargetStorageType.TYPE getType();

    public abstract long getTapeCartridgeCount();
}
