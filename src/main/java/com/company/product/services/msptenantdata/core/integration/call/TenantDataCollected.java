package com.company.product.services.msptenantdata.core.integration.call;

/**
 * Data collected from one tenant by one collector.
 */
public interface TenantDataCollected {

    /**
     * The collected data as text, for the debug log of the collection.
     */
    default String dumpData() {
        return toString();
    }
}
