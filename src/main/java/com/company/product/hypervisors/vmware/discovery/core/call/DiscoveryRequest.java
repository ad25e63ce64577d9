package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;

/**
 * One vSphere VM to store in the inventory, with the discovery context it is stored in.
 */
public class DiscoveryRequest {

    private final com.vmware.vim25.mo.VirtualMachine vmwareVm;
    private final DiscoveryContext context;

    public DiscoveryRequest(com.vmware.vim25.mo.VirtualMachine vmwareVm, DiscoveryContext context) {
        this.vmwareVm = vmwareVm;
        this.context = context;
    }

    public com.vmware.vim25.mo.VirtualMachine getVmwareVm() {
        return vmwareVm;
    }

    public DiscoveryContext getContext() {
        return context;
    }
}
