/*
 * Switches a stored Cloud Director VM on, shuts it down or powers it off on its backing vCenter,
 * then stores the resulting power state through VirtualMachineService.refreshVmPowerState. A task
 * result other than success, or any other failure, is rethrown as VcloudDiscoveryServiceException,
 * and in that case the stored state is not refreshed.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vcloud.discovery.core.services.VirtualMachineService;
import com.company.product.hypervisors.vcloud.discovery.core.services.exception.VcloudDiscoveryServiceException;
import com.company.product.hypervisors.vcloud.util.VcloudUtils;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.operation.AbstractDiscoveryOperation;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.ServiceInstance;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Powers a Cloud Director VM on or off through its backing vCenter, then stores the new state.
 */
@Component("VcloudChangeVmPowerStateOperation")
public class ChangeVmPowerStateOperation extends AbstractDiscoveryOperation {

    @Autowired
    private VirtualMachineService virtualMachineService;

    public void run(ChangeVmPowerStateRequest request) throws VcloudDiscoveryServiceException {
        try {
            VirtualMachine vm = (VirtualMachine) request.getVirtualMachine();
            String[] morId = {null};
            // The request's VM may be detached, so its MOR id is read after reattaching it in a
            // read transaction.
            gr.read(() -> morId[0] = gr.reattach(vm).getMorId());
            try (ServiceInstance si = VcloudUtils.createServiceInstance(VcloudUtils.toVcenterHostInfo(gr, vm))) {
                com.vmware.vim25.mo.VirtualMachine raw = VcloudUtils.createVm(morId[0], si);
                String result;
                // Any requested state other than ON leads to a shutdown or a power-off, depending
                // on isGraceful.
                if (request.getPowerState() == VmSummaryProvider.POWER_STATE.ON) {
                    result = raw.powerOnVM_Task(null).waitForTask();
                } else if (request.isGraceful()) {
                    // shutdownGuest returns no task, so success is recorded as soon as the call
                    // returns without throwing, not when the guest has stopped.
                    raw.shutdownGuest();
                    result = TaskInfoState.SUCCESS.value();
                } else {
                    result = raw.powerOffVM_Task().waitForTask();
                }
                if (!TaskInfoState.SUCCESS.value().equals(result)) {
                    throw new IllegalStateException("Power operation on VM " + morId[0] + " failed");
                }
            }
            // Runs after the vCenter session is closed.
            virtualMachineService.refreshVmPowerState(vm);
        } catch (Throwable t) {
            throw new VcloudDiscoveryServiceException(t);
        }
    }
}
