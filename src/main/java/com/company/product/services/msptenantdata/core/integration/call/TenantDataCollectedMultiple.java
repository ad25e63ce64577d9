package com.company.product.services.msptenantdata.core.integration.call;

/**
 * Data that is collected in batches (agenda, events): a batch that is full means more records
 * wait, and the collector is called again, up to the total limit.
 */
public interface TenantDataCollectedMultiple extends TenantDataCollected {

    /**
     * Records in this batch.
     */
    int getNewRecordSize();

    /**
     * Records to collect at most in one collection.
     */
    int getTotalLimitCollect();

    /**
     * Records a full batch holds.
     */
    int getCurrentBatchLimit();
}
