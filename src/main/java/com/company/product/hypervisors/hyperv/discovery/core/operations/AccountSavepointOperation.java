/*
 * In one write, links each savepoint of the request to the VM whose UUID equals the savepoint's
 * hwUuid and marks that VM as a replica. A savepoint with no matching VM is skipped with a
 * warning. Any failure is wrapped in HypervDiscoveryServiceException.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Links savepoints just created for Hyper-V replicas to the replica VMs: a savepoint's hwUuid is
 * the GUID of the VM it is a recovery point of. The VM counts as a replica from then on.
 */
@Component("HypervAccountSavepointOperation")
public class AccountSavepointOperation extends AbstractHypervDiscoveryOperation {

    public void run(final AccountSavepointsRequest request) throws HypervDiscoveryServiceException {
        try {
            gr.write(() -> {
                for (Savepoint savepoint : request.getSavepoints()) {
                    Savepoint sp = gr.reattach(savepoint);
                    // The match is on UUID alone, with no restriction. If several VMs share the
                    // UUID, only the first one returned is linked.
                    List<VirtualMachine> vms = gr.getMultipleByAttribute(VirtualMachine.class, null,
                            VirtualMachine.COLUMN_UUID, sp.getHwUuid());
                    if (vms.isEmpty()) {
                        alerter.l7warn("hyperv.services.savepoint.no.vm", sp.getName(), sp.getHwUuid());
                        continue;
                    }
                    VirtualMachine vm = vms.get(0);
                    // A VM that was never given savepoints may hold null here, so the list is
                    // created before anything is added to it.
                    if (vm.getSavepoints() == null) {
                        vm.setSavepoints(new ArrayList<>());
                    }
                    // Running the same request twice leaves one entry per savepoint, as far as
                    // Savepoint's equals tells them apart.
                    if (!vm.getSavepoints().contains(sp)) {
                        vm.getSavepoints().add(sp);
                    }
                    vm.setIsReplica(true);
                    gr.save(vm);
                }
            });
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
