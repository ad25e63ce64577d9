/*
 * Holds the host and the name of the service a status query is about; both are final and returned
 * unchanged by the getters.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Is the Windows service installed and running?
 */
public class QueryServiceStatusRequest {

    private final HostInfo hostInfo;
    private final String serviceName;

    public QueryServiceStatusRequest(HostInfo hostInfo, String serviceName) {
        this.hostInfo = hostInfo;
        this.serviceName = serviceName;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public String getServiceName() {
        return serviceName;
    }
}
