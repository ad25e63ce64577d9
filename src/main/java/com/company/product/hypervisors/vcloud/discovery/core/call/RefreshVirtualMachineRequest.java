/*
 * Carries one stored VM and a stop listener, both fixed at construction, as the input of a refresh
 * of that VM that may run asynchronously.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of one Cloud Director VM of the inventory.
 */
public class RefreshVirtualMachineRequest extends AsyncSupportedRequest {

    private final VirtualMachine virtualMachine;
    /**
     * Handed on unchanged through getStopListener; the request neither calls nor checks it, and
     * null is kept as given.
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
