package com.company.product.services.productusage.core.integration;

import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.services.productusage.core.ProductUsageServiceException;

/**
 * A platform's part of the product usage bundle: what of it was discovered, what is in the
 * inventory and assigned to tenants, and the defaults of its job statistics.
 */
public interface ProductUsageIntegration {

    void updateDiscoveredInventoryData(DiscoveredInventoryData discoveredInventoryData) throws ProductUsageServiceException;

    void updateInventoryData(InventoryData inventoryData) throws ProductUsageServiceException;

    void updateTenantInventoryData(TenantInventoryData tenantInventoryData) throws ProductUsageServiceException;

    /**
     * Fills the job statistics of the platform that no job filled.
     */
    void setDefaultStatisticInfo(JobInfo jobInfo) throws ProductUsageServiceException;
}
