/*
 * Exposes the tenant statistics over the remoting API. collectTenantStatisticData is the endpoint
 * a remote tenant answers when the MSP console collects from it, and it simply runs read in the
 * caller's context. The other two methods serve the console's tenant list and its issue totals
 * from TenantStatisticService.
 */
package com.company.product.services.msptenantdata.tenantstatistic.facade;

import com.company.product.api.services.msptenantdata.tenantstatistic.TenantStatisticManagement;
import com.company.product.api.services.msptenantdata.tenantstatistic.call.CollectTenantStatisticDataResponse;
import com.company.product.api.services.msptenantdata.tenantstatistic.dto.TenantBasicInfoDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.msptenantdata.tenantstatistic.call.TenantStatisticItemResponse;
import com.company.product.services.msptenantdata.tenantstatistic.core.TenantStatisticService;
import com.company.product.services.msptenantdata.tenantstatistic.core.operation.CollectTenantStatisticDataService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Answers the MSP console's collection of this installation's figures (called over the link to
 * the console), and shows the MSP console the figures collected from its tenants.
 */
@Service
@RemotingApiAction(TenantStatisticManagement.class)
public class TenantStatisticFacade implements TenantStatisticManagement {

    @Autowired
    private CollectTenantStatisticDataService collectTenantStatisticDataService;

    @Autowired
    private TenantStatisticService tenantStatisticService;

    /**
     * Also open to the master tenant, so the master can be asked for its own figures with the same
     * call.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public CollectTenantStatisticDataResponse collectTenantStatisticData() throws Exception {
        return collectTenantStatisticDataService.read();
    }

    /**
     * Callable only in the master tenant, since tenants are refused, and only with
     * PERMISSION_VIEW_TENANTS.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    public List<TenantBasicInfoDto> getTenantStatistics() throws Exception {
        return tenantStatisticService.getTenantStatistics();
    }

    /**
     * Same restrictions as getTenantStatistics; the totals cover every tenant except the master.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_TENANTS")
    public TenantStatisticItemResponse getTenantIssues() throws Exception {
        return tenantStatisticService.getTenantIssues();
    }
}
