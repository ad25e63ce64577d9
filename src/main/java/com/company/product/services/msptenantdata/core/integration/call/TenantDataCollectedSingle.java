package com.company.product.services.msptenantdata.core.integration.call;

/**
 * Data that is collected whole in one call (licence usage, statistics).
 */
public interface TenantDataCollectedSingle extends TenantDataCollected {
}
