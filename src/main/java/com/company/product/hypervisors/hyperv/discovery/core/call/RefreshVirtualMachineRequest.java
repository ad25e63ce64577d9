/*
 * Pairs the VM to refresh with a stop listener in a request that extends AsyncSupportedRequest;
 * both are fixed at construction and the getters return them unchanged.
 */
package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.core.progress.StopListener;

/**
 * Refresh of one VM of the inventory from its host.
 */
public class RefreshVirtualMachineRequest extends AsyncSupportedRequest {

    private final VirtualMachine virtualMachine;
    /**
     * Stored as passed; nothing in this class rejects a null listener.
     */
    private final StopListener stopListener;

    public RefreshVirtualMachineRequest(VirtualMachine virtualMachine, StopListener stopListener) {
        this.virtualMachine = virtualMachine;
        this.stopListener = stopListener;
    }

    public VirtualMachine getVirtualMachine() {
        return virtualMachine;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
