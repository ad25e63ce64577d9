/*
 * Wraps the VirtualMachine stored for an account request. It is set once in the constructor and
 * never replaced.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;

/**
 * The stored VM that an account request produced.
 */
public class AccountVirtualMachineResponse {

    private final VirtualMachine virtualMachine;

    /**
     * The argument is kept as given; null is not rejected.
     */
    public AccountVirtualMachineResponse(VirtualMachine virtualMachine) {
        this.virtualMachine = virtualMachine;
    }

    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }
}
