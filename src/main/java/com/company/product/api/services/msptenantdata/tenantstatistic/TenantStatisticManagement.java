package com.company.product.api.services.msptenantdata.tenantstatistic;

import com.company.product.api.services.msptenantdata.tenantstatistic.call.CollectTenantStatisticDataResponse;
import com.company.product.api.services.msptenantdata.tenantstatistic.dto.TenantBasicInfoDto;
import com.company.product.services.msptenantdata.tenantstatistic.call.TenantStatisticItemResponse;

import java.util.List;

/**
 * What a (remote) tenant answers when the MSP console collects its figures, and the MSP console's
 * view of the figures collected from its tenants.
 */
public interface TenantStatisticManagement {

    CollectTenantStatisticDataResponse collectTenantStatisticData() throws Exception;

    /**
     * Each tenant with the figures (and storage) last collected from it.
     */
    List<TenantBasicInfoDto> getTenantStatistics() throws Exception;

    /**
     * The open errors and warnings of all tenants together.
     */
    TenantStatisticItemResponse getTenantIssues() throws Exception;
}
