/*
 * Opens a session to the VM's host and issues a power-on, a guest shutdown or a hard power-off on
 * the VM's managed object. It then passes the VM to RefreshVmPowerStateOperation so the stored
 * power state follows. Power-on and power-off block until their task ends and fail when it does
 * not succeed. Any failure, including one in the refresh, is rethrown as
 * VmwareDiscoveryServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Powers a VM on or off on its host (off gracefully through VMware Tools when asked), then stores
 * the new power state.
 */
@Component("VmwareChangeVmPowerStateOperation")
public class ChangeVmPowerStateOperation extends AbstractVmwareDiscoveryOperation {

    @Autowired
    private RefreshVmPowerStateOperation refreshVmPowerStateOperation;

    public void run(ChangeVmPowerStateRequest request) throws VmwareDiscoveryServiceException {
        try {
            VirtualMachine vm = (VirtualMachine) request.getVirtualMachine();
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
                // The MOR id is read from the stored copy, not from the request's instance.
                com.vmware.vim25.mo.VirtualMachine raw = VmwareUtils.createVm(gr.reattach(vm).getMorId(), si);
                if (request.getPowerState() == VmSummaryProvider.POWER_STATE.ON) {
                    check(raw.powerOnVM_Task(null));
                } else if (request.isGraceful()) {
                    // shutdownGuest gives no task to wait on, so the refresh below can run before
                    // the guest has finished shutting down.
                    raw.shutdownGuest();
                } else {
                    check(raw.powerOffVM_Task());
                }
            }
            refreshVmPowerStateOperation.run(vm);
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }

    /**
     * Blocks on waitForTask and compares the returned state with the success value. Otherwise it
     * throws with the task error's localized message, or a fixed text when the task carries no
     * error.
     */
    private static void check(Task task) {
        if (!TaskInfoState.SUCCESS.value().equals(task.waitForTask())) {
            throw new IllegalStateException(task.getTaskInfo().getError() == null ? "Power operation failed"
                    : task.getTaskInfo().getError().getLocalizedMessage());
        }
    }
}
