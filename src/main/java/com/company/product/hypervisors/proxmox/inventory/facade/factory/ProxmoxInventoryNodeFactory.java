/*
 * Turns Proxmox discovery model objects into inventory nodes for the shared inventory facade. Each
 * create overload takes one model type, makes a fresh InventoryNodeImpl and copies the identity
 * fields into it through fill. Only the discovery-item and VM overloads then mark the node
 * replicable.
 */
package com.company.product.hypervisors.proxmox.inventory.facade.factory;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxPool;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Inventory nodes of the Proxmox VE items the Proxmox collector lists: discovery items, clusters, hosts, pools and VMs.
 */
@Component
public class ProxmoxInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * The overload that runs is picked by the static type of the argument, and every call returns
     * a new node.
     */
    protected InventoryNode create(ProxmoxDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, discoveryItem);
        // Set after fill, so the common fields are already in place; the cluster, host and pool
        // overloads never call setReplicable.
        node.setReplicable(true);
        return node;
    }

    protected InventoryNode create(ProxmoxCluster cluster, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, cluster);
        return node;
    }

    protected InventoryNode create(ProxmoxHost host, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, host);
        return node;
    }

    protected InventoryNode create(ProxmoxPool pool, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, pool);
        return node;
    }

    protected InventoryNode create(VirtualMachine vm, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, vm);
        node.setReplicable(true);
        return node;
    }

    /**
     * The fields every node of these items carries: id, vid, name, type, subtype and accessibility.
     */
    private static void fill(InventoryNodeImpl node, Identifiable item) {
        // Accessibility comes from the item only when it is Hierarchical, and any other item
        // counts as accessible. For example, a Hierarchical item whose isAccessible() is false
        // gives false, while an item whose class does not implement Hierarchical gives true.
        node.setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setType(InventoryTypeService.getTypeInfoFromInstance(item).getTypeName())
                .setSubType(InventoryTypeService.getSubType(item))
                .setAccessible(!(item instanceof Hierarchical hierarchical) || hierarchical.isAccessible());
    }
}
