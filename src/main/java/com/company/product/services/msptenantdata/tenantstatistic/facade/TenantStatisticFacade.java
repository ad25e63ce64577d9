package com.company.product.services.msptenantdata.tenantstatistic.facade;

import com.company.product.api.services.msptenantdata.tenantstatistic.TenantStatisticManagement;
import com.company.product.api.services.msptenantdata.tenantstatistic.call.CollectTenantStatisticDataResponse;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.msptenantdata.tenantstatistic.core.operation.CollectTenantStatisticDataService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Answers the MSP console's collection of this installation's figures (called over the link to
 * the console).
 */
@Service
@RemotingApiAction(TenantStatisticManagement.class)
public class TenantStatisticFacade implements TenantStatisticManagement {

    @Autowired
    private CollectTenantStatisticDataService collectTenantStatisticDataService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public CollectTenantStatisticDataResponse collectTenantStatisticData() throws Exception {
        return collectTenantStatisticDataService.read();
    }
}
