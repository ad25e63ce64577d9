/*
 * Reads every stored VM in name order inside one read transaction and keeps those that pass both
 * request filters. A null discovery item or a null UUID collection turns that filter off. Failures
 * are rethrown as VmwareDiscoveryServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.operations;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.GetVirtualMachinesRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The stored VMs of a discovery item, optionally only those with the given BIOS UUIDs.
 */
@Component("VmwareGetVirtualMachinesOperation")
public class GetVirtualMachinesOperation extends AbstractVmwareDiscoveryOperation {

    public List<VirtualMachine> run(GetVirtualMachinesRequest request) throws VmwareDiscoveryServiceException {
        try {
            List<VirtualMachine> result = new ArrayList<>();
            gr.read(() -> {
                for (VirtualMachine vm : gr.getAllSortedByName(VirtualMachine.class)) {
                    // Items are compared by id, so when an item is requested, a VM with no
                    // discovery item is always dropped.
                    if (request.getDiscoveryItem() != null && (vm.getDiscoveryItem() == null
                            || !vm.getDiscoveryItem().getId().equals(request.getDiscoveryItem().getId()))) {
                        continue;
                    }
                    // An empty but non-null UUID collection matches no VM and yields an empty
                    // list.
                    if (request.getUuids() != null && !request.getUuids().contains(vm.getUuid())) {
                        continue;
                    }
                    result.add(vm);
                }
            });
            return result;
        } catch (Throwable t) {
            throw new VmwareDiscoveryServiceException(t);
        }
    }
}
