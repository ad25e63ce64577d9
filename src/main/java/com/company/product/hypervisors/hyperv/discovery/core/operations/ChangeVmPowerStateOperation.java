/*
 * Maps the requested power state to a Hyper-V enabled-state code and asks the VM's host over
 * WS-Management to switch to it. It then stores the matching power state and update time on the
 * VM, all in one write. The session goes to the VM's host, using the host's name or address and
 * the credentials of its discovery item.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import org.springframework.stereotype.Component;

/**
 * Powers a VM on or off on its host (RequestStateChange) and stores the new state.
 */
@Component("HypervChangeVmPowerStateOperation")
public class ChangeVmPowerStateOperation extends AbstractHypervDiscoveryOperation {

    public void run(final ChangeVmPowerStateRequest request) throws HypervDiscoveryServiceException {
        try {
            final VirtualMachine vm = (VirtualMachine) request.getVirtualMachine();
            // ON gives ENABLED_STATE_ENABLED. Any other requested state, null included, gives
            // ENABLED_STATE_DISABLED.
            int state = VmSummaryProvider.POWER_STATE.ON.equals(request.getPowerState())
                    ? Msvm_ComputerSystem.ENABLED_STATE_ENABLED : Msvm_ComputerSystem.ENABLED_STATE_DISABLED;
            gr.write(() -> {
                VirtualMachine local = gr.reattach(vm);
                // The info alert is raised before the host call, so it appears even when the
                // change fails.
                alerter.l7info(Options.prefixedBy(local), "hyperv.services.vm.power.change", local.getName(), request.getPowerState());
                // The session is closed by try-with-resources before the stored state is touched.
                try (HypervService service = connect(local.getHost())) {
                    HypervUtils.createVm(local.getUuid(), service).requestStateChange(state);
                }
                // The stored state is derived from the requested code, not read back from the
                // host. It is reached only if the host call returned without an exception.
                local.setPowerState(VirtualMachineService.toPowerState(state)).setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(local);
            });
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
