package com.company.product.services.job.summary.facade.integration.dto;

/**
 * Kinds of tape storage a job can write to. The constant names match
 * CommonConstants.TARGET_TAPE_STORAGE.
 */
public final class TapeTargetStorageType {

    private TapeTargetStorageType() {
    }

    public enum TYPE {
        TAPE_DEVICE,
        TAPE_MEDIA_POOL;

        public boolean isTapeDevice() {
            return this == TAPE_DEVICE;
        }

        public boolean isTapeMediaPool() {
            return this == TAPE_MEDIA_POOL;
        }
    }
}
