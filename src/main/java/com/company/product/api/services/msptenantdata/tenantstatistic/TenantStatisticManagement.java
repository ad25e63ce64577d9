package com.company.product.api.services.msptenantdata.tenantstatistic;

import com.company.product.api.services.msptenantdata.tenantstatistic.call.CollectTenantStatisticDataResponse;

/**
 * What a (remote) tenant answers when the MSP console collects its figures.
 */
public interface TenantStatisticManagement {

    CollectTenantStatisticDataResponse collectTenantStatisticData() throws Exception;
}
