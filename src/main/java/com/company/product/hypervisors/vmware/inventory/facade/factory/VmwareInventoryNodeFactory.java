/*
 * Builds the inventory nodes for VMware items, with one create overload per item type. Each
 * overload picks the node class that fits the type (ClusterNodeDto for clusters,
 * VirtualMachineNodeDto for VMs, otherwise InventoryNodeImpl) and fills the fields every node
 * shares through fill. It then adds what is specific to the type: a vCenter name for clusters, and
 * a cluster vid, power state and template flag for VMs. Only discovery items and VMs are marked
 * replicable. The fillInExtendedInfo argument is accepted by every overload, but none of them
 * reads it.
 */
package com.company.product.hypervisors.vmware.inventory.facade.factory;

import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Inventory nodes of the VMware items the hosts and clusters and the VMs and templates views list:
 * discovery items, vCenters, datacenters, folders, clusters, hosts, resource pools and VMs, and
 * the datastores a datastore alert template watches.
 */
@Component
public class VmwareInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * Discovery items are marked replicable here, like VMs; no other overload in this class sets
     * the flag.
     */
    protected InventoryNode create(VmwareDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, discoveryItem);
        node.setReplicable(true);
        return node;
    }

    /**
     * vCenter and datacenter nodes carry only the shared fields from fill.
     */
    protected InventoryNode create(VirtualCenter virtualCenter, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, virtualCenter);
        return node;
    }

    protected InventoryNode create(Datacenter datacenter, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, datacenter);
        return node;
    }

    /**
     * The subtype tells a host folder from a VM folder.
     */
    protected InventoryNode create(Folder folder, boolean fillInExtendedInfo) {
        // The subtype that tells a host folder from a VM folder is set by fill through
        // InventoryTypeService.getSubType; this overload adds nothing of its own.
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, folder);
        return node;
    }

    protected InventoryNode create(Cluster cluster, boolean fillInExtendedInfo) {
        // ClusterNodeDto is accepted by fill, which takes InventoryNodeImpl, so it must be a
        // subtype of it and gets the shared fields from there.
        ClusterNodeDto node = new ClusterNodeDto();
        fill(node, cluster);
        // A cluster that has no vCenter gets a null vCenter name instead of throwing.
        node.setVcenterName(cluster.getVirtualCenter() == null ? null : cluster.getVirtualCenter().getName());
        return node;
    }

    protected InventoryNode create(EsxHost esxHost, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, esxHost);
        return node;
    }

    /**
     * The subtype marks a vApp.
     */
    protected InventoryNode create(ResourcePool resourcePool, boolean fillInExtendedInfo) {
        // The vApp subtype of a resource pool comes from fill, just as the folder subtype does.
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, resourcePool);
        return node;
    }

    /**
     * Datastore nodes carry only the shared fields.
     */
    protected InventoryNode create(Datastore datastore, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, datastore);
        return node;
    }

    /**
     * A VM node carries the vid of the cluster it runs in, its power state and whether it is a
     * template.
     */
    protected InventoryNode create(VirtualMachine vm, boolean fillInExtendedInfo) {
        VirtualMachineNodeDto node = new VirtualMachineNodeDto();
        fill(node, vm);
        // A VM outside any cluster gets a null cluster vid. String.valueOf turns a null power
        // state into the text "null" instead of throwing.
        node.setClusterVid(vm.getCluster() == null ? null : InventoryTypeService.toVid(vm.getCluster()))
                .setPowerState(String.valueOf(vm.getPowerState()))
                .setTemplate(vm.isVmTemplate());
        node.setReplicable(true);
        return node;
    }

    /**
     * The fields every node of these items carries: id, vid, name, type, subtype and accessibility.
     */
    private static void fill(InventoryNodeImpl node, Identifiable item) {
        // An item that does not implement Hierarchical always counts as accessible. A Hierarchical
        // item reports its own isAccessible(), so a host whose flag is false becomes a node with
        // accessible set to false.
        node.setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setType(InventoryTypeService.getTypeInfoFromInstance(item).getTypeName())
                .setSubType(InventoryTypeService.getSubType(item))
                .setAccessible(!(item instanceof Hierarchical hierarchical) || hierarchical.isAccessible());
    }
}
