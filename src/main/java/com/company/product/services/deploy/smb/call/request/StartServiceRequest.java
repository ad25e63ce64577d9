/*
 * Holds the host and the name of the service to start; both are final, set once in the constructor
 * and returned unchanged.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Start the Windows service.
 */
public class StartServiceRequest {

    private final HostInfo hostInfo;
    private final String serviceName;

    public StartServiceRequest(HostInfo hostInfo, String serviceName) {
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
