/*
 * Serves the remote collection call on the installation being collected: it reads events updated
 * after the given time in the calling tenant's context and returns them together with the batch
 * size used.
 */
package com.company.product.services.msptenantdata.tenantevent.facade;

import com.company.product.api.services.msptenantdata.tenantevent.TenantEventManagement;
import com.company.product.api.services.msptenantdata.tenantevent.call.CollectTenantEventDataResponse;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.msptenantdata.tenantevent.core.operation.CollectTenantEventDataService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Answers the MSP console's collection of this installation's events (called over the link to
 * the console).
 */
@Service
@RemotingApiAction(TenantEventManagement.class)
public class TenantEventFacade implements TenantEventManagement {

    @Autowired
    private CollectTenantEventDataService collectTenantEventDataService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true)
    public CollectTenantEventDataResponse collectTenantEventData(Long updatedAfter, int limit) throws Exception {
        // A non-positive limit from the caller falls back to the configured limit. For example, 0
        // becomes 500 when the setting is unset.
        int batch = limit > 0 ? limit : collectTenantEventDataService.getLimit();
        // The batch size used is echoed so the caller's converter records the real limit.
        return new CollectTenantEventDataResponse().setEvents(collectTenantEventDataService.read(updatedAfter, batch)).setLimit(batch);
    }
}
