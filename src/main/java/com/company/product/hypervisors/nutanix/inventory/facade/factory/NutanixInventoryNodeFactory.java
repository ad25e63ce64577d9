/*
 * Builds one InventoryNodeImpl for each kind of Nutanix model item through overloaded create
 * methods. Each overload allocates a fresh node, copies the shared identity fields through the
 * static fill helper and returns the node. The overloads differ only in the item type they accept
 * and in whether they also set the replicable flag. The node's vid, type and subtype come from
 * InventoryTypeService, so they follow the item instance rather than anything set in this class.
 */
package com.company.product.hypervisors.nutanix.inventory.facade.factory;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualNic;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.savepoint.core.model.Savepoint;

import org.springframework.stereotype.Component;

/**
 * Inventory nodes of the Nutanix items the Nutanix collector lists: discovery items, clusters,
 * hosts, VMs with their savepoints, disks and NICs, storage containers and networks.
 */
@Component
public class NutanixInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * After the common fields, the discovery item node is marked replicable; the VM overload is
     * the only other one here that sets this flag.
     */
    protected InventoryNode create(NutanixDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, discoveryItem);
        node.setReplicable(true);
        return node;
    }

    /**
     * A cluster node carries only the common fields; the replicable flag is left at whatever
     * InventoryNodeImpl starts with.
     */
    protected InventoryNode create(NutanixCluster cluster, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, cluster);
        return node;
    }

    /**
     * Like the cluster overload, a host node gets the common fields and nothing else.
     */
    protected InventoryNode create(NutanixHost host, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, host);
        return node;
    }

    /**
     * VM nodes are marked replicable, like discovery item nodes and unlike the remaining
     * overloads.
     */
    protected InventoryNode create(VirtualMachine vm, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, vm);
        node.setReplicable(true);
        return node;
    }

    /**
     * A VM's savepoints are listed as its children.
     */
    protected InventoryNode create(Savepoint savepoint, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, savepoint);
        return node;
    }

    /**
     * Disk, NIC, storage container and network nodes are built the same way, with no flag beyond
     * the common fields.
     */
    protected InventoryNode create(VirtualDisk virtualDisk, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, virtualDisk);
        return node;
    }

    protected InventoryNode create(VirtualNic virtualNic, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, virtualNic);
        return node;
    }

    protected InventoryNode create(StorageContainer storageContainer, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, storageContainer);
        return node;
    }

    protected InventoryNode create(Network network, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, network);
        return node;
    }

    /**
     * The fields every node of these items carries: id, vid, name, type, subtype and accessibility.
     */
    private static void fill(InventoryNodeImpl node, Identifiable item) {
        // The setters are chained, so each must return the node itself. Accessibility is true for
        // any item that does not implement Hierarchical; for one that does, its own isAccessible
        // decides. For example, a Hierarchical item reporting false gives an inaccessible node,
        // while a non-Hierarchical item is always accessible.
        node.setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setType(InventoryTypeService.getTypeInfoFromInstance(item).getTypeName())
                .setSubType(InventoryTypeService.getSubType(item))
                .setAccessible(!(item instanceof Hierarchical hierarchical) || hierarchical.isAccessible());
    }
}
