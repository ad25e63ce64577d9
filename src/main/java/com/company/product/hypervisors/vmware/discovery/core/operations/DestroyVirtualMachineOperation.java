/*
 * Reads the stored VM in a read transaction and returns quietly when it no longer exists. Unless
 * the request asks for INVENTORY_ONLY, it connects to the host, powers the VM off, deletes it
 * there and logs the deletion. In a later write transaction the stored VM's condition becomes
 * NOT_FOUND. Any failure is rethrown as VmwareDiscoveryServiceException, and a failed host
 * deletion stops the call before the inventory is marked.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.call.DestroyVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.model.Hierarchical;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.TaskInfoState;

import org.springframework.stereotype.Component;

/**
 * Removes a VM: powered off and deleted on its host (unless only the inventory entry is to go),
 * then marked NOT_FOUND in the inventory so the next refresh drops it with its dependants.
 */
@Component("VmwareDestroyVirtualMachineOperation")
public class DestroyVirtualMachineOperation extends AbstractVmwareDiscoveryOperation {

    public void run(DestroyVirtualMachineRequest request) throws VmwareDiscoveryServiceException {
        try {
            VirtualMachine vm = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    return (T) gr.reattach(request.getVirtualMachine());
                }
            });
            // A VM already gone from the inventory makes the whole call a no-op, including the
            // host-side deletion.
            if (vm == null) {
                return;
            }
            if (request.getDestroyType() != DestroyVirtualMachineRequest.DESTROY_TYPE.INVENTORY_ONLY) {
                try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
                    com.vmware.vim25.mo.VirtualMachine raw = VmwareUtils.createVm(vm.getMorId(), si);
                    // The power-off task's outcome is not checked; only the destroy task's state
                    // decides whether the deletion counts as done.
                    raw.powerOffVM_Task().waitForTask();
                    String result = raw.destroy_Task().waitForTask();
                    if (!TaskInfoState.SUCCESS.value().equals(result)) {
                        throw new IllegalStateException("The host did not delete VM " + vm.getName());
                    }
                }
                alerter.l7info("vmware.services.discovery.vm.destroyed", vm.getName());
            }
            // The VM is reattached because it was loaded in the earlier read transaction.
            gr.write(() -> {
                VirtualMachine local = gr.reattach(vm);
                local.setCondition(Hierarchical.CONDITION.NOT_FOUND);
                gr.save(local);
            });
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }
}
