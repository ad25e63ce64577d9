/*
 * Refreshes the power state of Cloud Director VMs, either for one VM per request or for a batch.
 * The batch overload wraps each VM in a single-VM request that carries the same stop listener,
 * then calls the single overload. A stop seen there makes every remaining VM return at once
 * without error. Failures from the service are wrapped into VcloudDiscoveryServiceException and
 * logged per VM.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.vcloud.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads Cloud Director VMs from their backing vCenter again (power state).
 */
@Component("VcloudRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractDiscoveryOperation {

    @Autowired
    private VirtualMachineService virtualMachineService;

    public void run(RefreshVirtualMachineRequest request) throws VcloudDiscoveryServiceException {
        // The stop flag is checked once, before the call; a stop requested while the service call
        // runs does not interrupt it.
        if (request.getStopListener() != null && request.getStopListener().isStopped()) {
            return;
        }
        try {
            virtualMachineService.refreshVmPowerState(request.getVirtualMachine());
        } catch (Exception e) {
            // Any exception, checked or runtime, is wrapped so that callers handle a single
            // exception type.
            throw new VcloudDiscoveryServiceException(e);
        }
    }

    /**
     * A failing VM does not stop the others; the first failure is rethrown at the end.
     */
    public void run(RefreshVirtualMachinesRequest request) throws VcloudDiscoveryServiceException {
        VcloudDiscoveryServiceException firstFailure = null;
        for (VirtualMachine vm : request.getVirtualMachines()) {
            try {
                // After a stop, each further call returns immediately, so the loop still walks the
                // whole list but does no work.
                run(new RefreshVirtualMachineRequest(vm, request.getStopListener()));
            } catch (VcloudDiscoveryServiceException e) {
                // The failure is logged here rather than rethrown, so the remaining VMs are still
                // refreshed; e.g. if the second of three VMs fails, the third still runs and the
                // second's exception is thrown at the end.
                alerter.error(e);
                if (firstFailure == null) {
                    firstFailure = e;
                }
            }
        }
        if (firstFailure != null) {
            throw firstFailure;
        }
    }
}
