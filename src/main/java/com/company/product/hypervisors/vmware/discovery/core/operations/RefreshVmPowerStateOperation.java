/*
 * Reads a virtual machine's current power state from its server and saves it on the stored machine
 * together with a new updated time.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.ServiceInstance;

import org.springframework.stereotype.Component;

@Component("VmwareRefreshVmPowerStateOperation")
public class RefreshVmPowerStateOperation extends AbstractVmwareDiscoveryOperation {

    public void run(VirtualMachine vm) throws VmwareDiscoveryServiceException {
        try {
            // The ServiceInstance is built from the machine before the machine is reattached, and
            // try-with-resources closes it whether or not the read succeeds.
            try (ServiceInstance serviceInstance = VmwareUtils.createServiceInstance(gr, vm)) {
                vm = gr.reattach(vm);
                com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), serviceInstance);
                VirtualMachineRuntimeInfo runtime = vmwareVm.getRuntime();
                // A missing runtime passes null to convertPowerState instead of failing.
                vm.setPowerState(VmwareUtils.convertPowerState(runtime == null ? null : runtime.getPowerState()))
                        .setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(vm);
            }
        } catch (Throwable t) {
            // Any failure, including a connection failure, reaches the caller as
            // VmwareDiscoveryServiceException.
            throw new VmwareDiscoveryServiceException(t);
        }
    }
}
