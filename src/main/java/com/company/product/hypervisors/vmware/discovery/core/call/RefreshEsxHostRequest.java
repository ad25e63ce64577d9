/*
 * Async request that names a single inventory ESXi host to refresh; the host is fixed when the
 * request is built and is only read afterwards.
 */
package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of one ESXi host of the inventory.
 */
public class RefreshEsxHostRequest extends AsyncSupportedRequest {

    private final EsxHost esxHost;

    public RefreshEsxHostRequest(EsxHost esxHost) {
        this.esxHost = esxHost;
    }

    public EsxHost getEsxHost() {
        return esxHost;
    }
}
