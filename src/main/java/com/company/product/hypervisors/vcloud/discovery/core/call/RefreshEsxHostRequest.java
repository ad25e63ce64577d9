package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of one ESXi host behind a Cloud Director provider VDC.
 */
public class RefreshEsxHostRequest extends AsyncSupportedRequest {

    private final Host esxHost;

    public RefreshEsxHostRequest(Host esxHost) {
        this.esxHost = esxHost;
    }

    public Host getEsxHost() {
        return esxHost;
    }
}
