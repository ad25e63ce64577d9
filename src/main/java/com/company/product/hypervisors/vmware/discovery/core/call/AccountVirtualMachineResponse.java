package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.context.VmDiscoverySkipReason;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;

public class AccountVirtualMachineResponse {

    private VirtualMachine vm;
    private VmDiscoverySkipReason skipReason;

    /**
     * Leaves skipReason null rather than NONE, so a caller checking for a skip must handle both
     * null and NONE.
     */
    public AccountVirtualMachineResponse(VirtualMachine vm) {
        this(vm, null);
    }

    public AccountVirtualMachineResponse(VirtualMachine vm, VmDiscoverySkipReason skipReason) {
        this.vm = vm;
        this.skipReason = skipReason;
    }

    public VirtualMachine getVm() {
        return vm;
    }

    public VmDiscoverySkipReason getSkipReason() {
        return skipReason;
    }
}
