/*
 * Runs the single-VM refresh for each VM of the request in turn, passing on the same stop listener
 * so each refresh checks it too.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Refreshes several VMs one after another; a failing VM does not stop the others, the first
 * failure is rethrown at the end. A stop ends the loop.
 */
@Component("VmwareRefreshVirtualMachinesOperation")
public class RefreshVirtualMachinesOperation extends AbstractVmwareDiscoveryOperation {

    @Autowired
    private RefreshVirtualMachineOperation refreshVirtualMachineOperation;

    public void run(RefreshVirtualMachinesRequest request) throws VmwareDiscoveryServiceException {
        // Only the first failure is kept for rethrowing, but every failure, first or later, is
        // reported through alerter.error.
        VmwareDiscoveryServiceException firstFailure = null;
        for (VirtualMachine vm : request.getVirtualMachines()) {
            // This is checked before each VM, so VMs already refreshed stay refreshed when the
            // loop ends early.
            if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                break;
            }
            try {
                refreshVirtualMachineOperation.run(new RefreshVirtualMachineRequest(vm, request.getStopListener()));
            } catch (VmwareDiscoveryServiceException e) {
                alerter.error(e);
                if (firstFailure == null) {
                    firstFailure = e;
                }
            }
        }
        // An empty list, all successes, or a stop before any failure ends the run without an
        // exception.
        if (firstFailure != null) {
            throw firstFailure;
        }
    }
}
