/*
 * Wraps one HypervHost in a request that extends AsyncSupportedRequest; the host is fixed at
 * construction and only read afterwards.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of one Hyper-V host of the inventory.
 */
public class RefreshHypervHostRequest extends AsyncSupportedRequest {
    private final HypervHost hypervHost;

    /**
     * No null check here, so a null host is stored as given.
     */
    public RefreshHypervHostRequest(HypervHost hypervHost) {
        this.hypervHost = hypervHost;
    }

    public HypervHost getHypervHost() {
        return hypervHost;
    }
}
