// Stand-in for the program maker's controller library (com.nakivo.nbr.controller), which no registry serves.
// Minimal own code: only the members the job run engine calls.
package com.nakivo.nbr.controller.vmware.utils;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

/**
 * A session with the vSphere host of the host info; on the in-memory vSphere stand-in.
 */
public class VmwareService implements AutoCloseable {

    private final VmwareHypervisorHostInfo hostInfo;
    private final ServiceInstance serviceInstance;

    public VmwareService(VmwareHypervisorHostInfo hostInfo) {
        this.hostInfo = hostInfo;
        this.serviceInstance = new ServiceInstance(hostInfo.getHost(), hostInfo.getPort(), hostInfo.getUsername(), hostInfo.getPassword(), true);
    }

    public String getHost() {
        return hostInfo.getHost();
    }

    public Integer getPort() {
        return hostInfo.getPort();
    }

    public String getThumbprint() {
        return hostInfo.getThumbprint();
    }

    public ServerConnection getServerConnection() {
        return serviceInstance.getServerConnection();
    }

    @Override
    public void close() {
        serviceInstance.close();
    }
}
