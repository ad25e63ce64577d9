/*
 * Runs two queries in one read closure and joins their results into one list. The first finds VMs
 * by discovery item through the host alias; the second finds VMs whose host's cluster belongs to
 * that discovery item. When UUIDs are given, the joined list is then filtered in memory to those
 * UUIDs.
 */
package com.company.product.hypervisors.hyperv.discovery.core.operations;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The recorded VMs of a discovery item (its hosts, directly or through its cluster), optionally
 * only those with the given UUIDs.
 */
@Component("HypervGetVirtualMachinesOperation")
public class GetVirtualMachinesOperation extends AbstractHypervDiscoveryOperation {

    public List<VirtualMachine> run(final GetVirtualMachinesRequest request) throws HypervDiscoveryServiceException {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    // The first result is copied into a new ArrayList so the second can be
                    // appended and removeIf applied.
                    List<VirtualMachine> result = new ArrayList<>(gr.getMultipleByAttribute(VirtualMachine.class,
                            Restriction.withAlias("host"), VirtualMachine.COLUMN_DI, request.getDiscoveryItem()));
                    result.addAll(gr.getMultipleByAttribute(VirtualMachine.class, Restriction.withAlias("host", "host.cluster"),
                            "host.cluster.discoveryItem", request.getDiscoveryItem()));
                    // A null UUID list means no filter. An empty list removes every VM, giving an
                    // empty result.
                    if (request.getUuids() != null) {
                        // Example: uuids {A} with VMs A, B and C leaves only A.
                        result.removeIf(vm -> !request.getUuids().contains(vm.getUuid()));
                    }
                    return (T) result;
                }
            });
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
