/*
 * Carries a batch of stored VMs and one stop listener, both fixed at construction, as the input of
 * a refresh of several VMs that may run asynchronously.
 */
package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AsyncSupportedRequest;

import java.util.Collection;

/**
 * Refresh of several Cloud Director VMs of the inventory.
 */
public class RefreshVirtualMachinesRequest extends AsyncSupportedRequest {

    /**
     * Kept by reference, not copied, so later changes the caller makes to the collection are seen
     * through getVirtualMachines; an empty or null collection is stored as given.
     */
    private final Collection<VirtualMachine> virtualMachines;
    private final StopListener stopListener;

    public RefreshVirtualMachinesRequest(Collection<VirtualMachine> virtualMachines, StopListener stopListener) {
        this.virtualMachines = virtualMachines;
        this.stopListener = stopListener;
    }

    public Collection<VirtualMachine> getVirtualMachines() {
        return virtualMachines;
    }

    public StopListener getStopListener() {
        return stopListener;
    }
}
