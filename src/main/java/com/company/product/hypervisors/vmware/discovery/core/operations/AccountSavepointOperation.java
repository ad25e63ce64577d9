/*
 * Links each savepoint in the request to every stored VM whose uuid attribute equals the
 * savepoint's hardware UUID, all inside one write transaction. A savepoint that is no longer
 * stored or has no hardware UUID is skipped. A VM that already lists the savepoint is left
 * unchanged. Any failure reaches the caller wrapped in VmwareDiscoveryServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

/**
 * Links new savepoints to the VMware VMs they protect, matched by the VM's BIOS UUID.
 */
@Component("VmwareAccountSavepointOperation")
public class AccountSavepointOperation extends AbstractVmwareDiscoveryOperation {

    public void run(AccountSavepointsRequest request) throws VmwareDiscoveryServiceException {
        try {
            gr.write(() -> {
                for (Savepoint savepoint : request.getSavepoints()) {
                    // The request's instances may be detached; reattach gives the stored copy, or
                    // null when the savepoint was deleted meanwhile.
                    Savepoint local = gr.reattach(savepoint);
                    if (local == null || local.getHwUuid() == null) {
                        continue;
                    }
                    for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, "uuid", local.getHwUuid())) {
                        if (vm.getSavepoints() == null) {
                            vm.setSavepoints(new ArrayList<>());
                        }
                        // The contains check keeps a repeated request from adding the same
                        // savepoint twice, and from saving or logging again.
                        if (!vm.getSavepoints().contains(local)) {
                            vm.getSavepoints().add(local);
                            gr.save(vm);
                            alerter.l7info("vmware.services.discovery.savepoint.accounted", local.getName(), vm.getName());
                        }
                    }
                }
            });
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }
}
