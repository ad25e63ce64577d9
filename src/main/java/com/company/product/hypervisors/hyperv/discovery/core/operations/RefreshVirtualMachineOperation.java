/*
 * Refreshes recorded VMs one at a time from their hosts: doRun loads the VM, its host and the
 * host's item in one read closure, fetches the VM by UUID over a new connection, and then
 * rediscovers it. A failed fetch marks the VM NOT_FOUND or INACCESSIBLE instead of rediscovering
 * it. The list form checks the request's stop listener before each VM.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.call.RefreshVirtualMachinesRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.VmDiscoveryRequest;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.progress.StopListener;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import org.springframework.stereotype.Component;

/**
 * Reads VMs again from their hosts. A VM its host no longer has is marked NOT_FOUND, an
 * unreachable host makes it INACCESSIBLE.
 */
@Component("HypervRefreshVirtualMachineOperation")
public class RefreshVirtualMachineOperation extends AbstractHypervDiscoveryOperation {

    /**
     * Refreshes one VM; its stop listener is passed on but not checked here.
     */
    public void run(RefreshVirtualMachineRequest request) throws HypervDiscoveryServiceException {
        doRun(request.getVirtualMachine(), request.getStopListener());
    }

    /**
     * VMs are refreshed in order; the first failure ends the loop.
     */
    public void run(RefreshVirtualMachinesRequest request) throws HypervDiscoveryServiceException {
        // The stop listener is checked before each VM, so the VMs already started are finished; a
        // null listener never stops the loop.
        for (VirtualMachine vm : request.getVirtualMachines()) {
            if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                return;
            }
            // An exception from doRun is not caught, so the loop ends at the first failed VM.
            doRun(vm, request.getStopListener());
        }
    }

    private void doRun(final VirtualMachine virtualMachine, StopListener stopListener) throws HypervDiscoveryServiceException {
        try {
            // The closure returns a single value, so the VM, its host and its item come back
            // together in one array.
            final Object[] ctx = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    VirtualMachine vm = gr.reattach(virtualMachine);
                    HypervHost host = vm.getHost();
                    HypervDiscoveryItem di = host.getDiscoveryItem();
                    // The item is initialized inside the read so that its port and credentials can
                    // be used after the closure returns.
                    gr.initialize(di);
                    return (T) new Object[]{vm, host, di};
                }
            });
            VirtualMachine vm = (VirtualMachine) ctx[0];
            HypervHost host = (HypervHost) ctx[1];
            HypervDiscoveryItem di = (HypervDiscoveryItem) ctx[2];
            Msvm_ComputerSystem hypervVm;
            // Connects with the host's name or IP and the item's port and credentials.
            try (HypervService service = new HypervService(host.getHostNameOrIp(), di.getPort(), di.getUsername(), di.getPassword())) {
                hypervVm = service.getComputerSystem(vm.getUuid());
            } catch (HypervException e) {
                alerter.error(e);
                markAs(vm, e.getMessage() != null && e.getMessage().contains("not found")
                        ? Hierarchical.CONDITION.NOT_FOUND : Hierarchical.CONDITION.INACCESSIBLE);
                return;
            }
            // Discovery runs outside the fetch's try, so its failures reach the outer catches
            // rather than the condition marking.
            virtualMachineService.discover(new VmDiscoveryRequest(di, host, hypervVm, DatetimeUtils.getCurrentDatetime(), false));
        } catch (HypervDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }

    /**
     * Changes the updated time and the condition of the VM reattached inside gr.write.
     */
    private void markAs(final VirtualMachine virtualMachine, final Hierarchical.CONDITION condition) throws Exception {
        gr.write(() -> {
            VirtualMachine local = gr.reattach(virtualMachine);
            local.setUpdated(DatetimeUtils.getCurrentDatetime());
            local.setCondition(condition);
        });
    }
}
