package com.company.product.hypervisors.vmware.job.run.action.dataCopy.call;

import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;

/**
 * The VMware VM a transporter runs in, the discovery item it belongs to and how to reach that
 * item's host; all null when the transporter is not a VMware VM.
 */
public class ResolveTransporterVmResponse {

    private final VirtualMachine virtualMachine;
    private final VmwareDiscoveryItem discoveryItem;
    private final VmwareHypervisorHostInfo hostInfo;

    public ResolveTransporterVmResponse(VirtualMachine virtualMachine, VmwareDiscoveryItem discoveryItem,
                                        VmwareHypervisorHostInfo hostInfo) {
        this.virtualMachine = virtualMachine;
        this.discoveryItem = discoveryItem;
        this.hostInfo = hostInfo;
    }

    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    public VmwareDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public VmwareHypervisorHostInfo getHostInfo() {
        return hostInfo;
    }
}
