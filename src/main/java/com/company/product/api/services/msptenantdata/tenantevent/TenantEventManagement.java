package com.company.product.api.services.msptenantdata.tenantevent;

import com.company.product.api.services.msptenantdata.tenantevent.call.CollectTenantEventDataResponse;

/**
 * What a (remote) tenant answers when the MSP console collects its events.
 */
public interface TenantEventManagement {

    /**
     * @param updatedAfter millis; events updated after it (all for null)
     * @param limit        events at most
     */
    CollectTenantEventDataResponse collectTenantEventData(Long updatedAfter, int limit) throws Exception;
}
