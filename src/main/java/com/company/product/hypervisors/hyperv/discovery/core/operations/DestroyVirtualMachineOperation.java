/*
 * In one write, reattaches the VM. For HOST_AND_INVENTORY it connects to the VM's host, powers the
 * VM off and destroys it there before removing its record. Any other destroy type only removes the
 * record. Failures are wrapped in HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.util.logging.Options;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import org.springframework.stereotype.Component;

/**
 * Removes a VM: powered off and deleted on its host, then from the inventory (or from the
 * inventory only). A VM its host no longer has is only removed from the inventory.
 */
@Component("HypervDestroyVirtualMachineOperation")
public class DestroyVirtualMachineOperation extends AbstractHypervDiscoveryOperation {

    public void run(final DestroyVirtualMachineRequest request) throws HypervDiscoveryServiceException {
        try {
            gr.write(() -> {
                VirtualMachine vm = gr.reattach(request.getVirtualMachine());
                // A VM that no longer reattaches counts as already removed, and nothing happens.
                if (vm == null) {
                    return;
                }
                alerter.l7info(Options.prefixedBy(vm), "hyperv.services.vm.destroy.start", vm.getName(), request.getDestroyType());
                if (request.getDestroyType() == DestroyVirtualMachineRequest.DESTROY_TYPE.HOST_AND_INVENTORY) {
                    // The session is closed by try-with-resources before the catch block runs.
                    try (HypervService service = connect(vm.getHost())) {
                        service.getComputerSystem(vm.getUuid()).requestStateChange(Msvm_ComputerSystem.ENABLED_STATE_DISABLED);
                        service.destroyVirtualMachine(vm.getUuid());
                    } catch (HypervException e) {
                        // Only a host error whose message contains "not found" is tolerated: the
                        // VM is taken as already gone, a warning is raised and the record is still
                        // removed. Any other error propagates, so gr.remove is never reached and
                        // the record stays.
                        if (e.getMessage() == null || !e.getMessage().contains("not found")) {
                            throw e;
                        }
                        alerter.l7warn("hyperv.services.vm.destroy.not.found", vm.getName(), e.getMessage());
                    }
                }
                gr.remove(vm);
            });
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
