/*
 * Removes from the inventory everything discovered through one Cloud Director discovery item,
 * inside a single write transaction of the generic resolver. The item is reattached first. Each
 * entity type linked to it is then looked up by its discoveryItem attribute and removed; hosts and
 * datastores are reached through their vCenter instead. Any failure inside the transaction reaches
 * the caller as HypervisorDiscoveryServiceException.
 */
package com.company.product.hypervisors.vcloud.discovery.core.operations;

import com.company.product.hypervisors.vcloud.discovery.core.model.Datastore;
import com.company.product.hypervisors.vcloud.discovery.core.model.Host;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import org.springframework.stereotype.Component;

/**
 * Removal of a Cloud Director discovery item with everything discovered through it.
 */
@Component("VcloudRemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<VcloudDiscoveryItem> {

    /**
     * Children go before their parents: VMs (with disks and NICs), vApps (with their networks and
     * storage), VDCs (with their networks and storage profiles), organizations, hosts, datastores,
     * vCenters and the director itself.
     */
    @Override
    protected void removeDiscoveryItemContents(VcloudDiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                // The item is reattached inside the transaction so that the id comparison and the
                // attribute queries run against the managed instance.
                VcloudDiscoveryItem di = gr.reattach(discoveryItem);
                // VMs are matched by comparing discovery item ids across all stored VMs rather
                // than by an attribute query; VMs that have no discovery item are kept.
                for (VirtualMachine vm : gr.getAll(VirtualMachine.class)) {
                    if (vm.getDiscoveryItem() != null && vm.getDiscoveryItem().getId().equals(di.getId())) {
                        gr.remove(vm);
                    }
                }
                removeAll(gr.getMultipleByAttribute(Vapp.class, null, "discoveryItem", di));
                removeAll(gr.getMultipleByAttribute(VirtualDatacenter.class, null, "discoveryItem", di));
                removeAll(gr.getMultipleByAttribute(Organization.class, null, "discoveryItem", di));
                // Hosts and datastores carry only a virtualCenter link, so each vCenter's hosts
                // and datastores are removed before the vCenter itself.
                for (VirtualCenter vc : gr.getMultipleByAttribute(VirtualCenter.class, null, "discoveryItem", di)) {
                    removeAll(gr.getMultipleByAttribute(Host.class, null, "virtualCenter", vc));
                    removeAll(gr.getMultipleByAttribute(Datastore.class, null, "virtualCenter", vc));
                    gr.remove(vc);
                }
                removeAll(gr.getMultipleByAttribute(VcloudDirector.class, null, "discoveryItem", di));
            });
        } catch (Throwable t) {
            // Throwable is caught so that errors raised from the lambda also reach the caller as
            // the declared exception type.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Removes each element in list order; an empty list does nothing.
     */
    private void removeAll(java.util.List<?> items) {
        for (Object item : items) {
            gr.remove(item);
        }
    }
}
