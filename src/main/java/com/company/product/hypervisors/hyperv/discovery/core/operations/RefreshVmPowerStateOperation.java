/*
 * Refreshes one VM's power state: the host is asked for its enabled state, then the converted
 * power state and the update time are written to the reattached VM inside gr.write.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;

/**
 * Reads the power state of a VM from its host and stores it.
 */
@Component("HypervRefreshVmPowerStateOperation")
public class RefreshVmPowerStateOperation extends AbstractHypervDiscoveryOperation {

    public void run(final VirtualMachine virtualMachine) throws HypervDiscoveryServiceException {
        try {
            // The host is queried before the write closure opens, so the remote call happens
            // outside it.
            int enabledState = HypervUtils.createVm(gr, virtualMachine).getEnabledState();
            gr.write(() -> {
                VirtualMachine vm = gr.reattach(virtualMachine);
                // VirtualMachineService.toPowerState converts the host's enabled state value to
                // the stored power state.
                vm.setPowerState(VirtualMachineService.toPowerState(enabledState)).setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(vm);
            });
        } catch (Throwable t) {
            // Any failure, from the query or the write, is wrapped in
            // HypervDiscoveryServiceException.
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
