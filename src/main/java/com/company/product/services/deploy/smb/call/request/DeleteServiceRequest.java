/*
 * Holds, in final fields, the host, the service name and whether to stop the service before
 * removing it; the getters return the values unchanged.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Remove a Windows service, stopping it first when stopFirst is set.
 */
public class DeleteServiceRequest {

    private final HostInfo hostInfo;
    private final String serviceName;
    /**
     * A primitive, so it is false unless the caller passes true.
     */
    private final boolean stopFirst;

    public DeleteServiceRequest(HostInfo hostInfo, String serviceName, boolean stopFirst) {
        this.hostInfo = hostInfo;
        this.serviceName = serviceName;
        this.stopFirst = stopFirst;
    }

    public HostInfo getHostInfo() {
        return hostInfo;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isStopFirst() {
        return stopFirst;
    }
}
