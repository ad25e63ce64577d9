/*
 * Builds one inventory node per item of the five levels the collector lists, with one create
 * overload per item type. Each overload starts a fresh node and fills the shared fields through
 * fill. Only vApps and VMs are then marked replicable, while discovery items, organizations and
 * VDCs are not.
 */
package com.company.product.hypervisors.vcloud.inventory.facade.factory;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualDatacenter;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Inventory nodes of the Cloud Director items the Cloud Director collector lists: discovery items, organizations,
 * VDCs, vApps and VMs.
 */
@Component
public class VcloudInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * Discovery items get only the shared fields, with nothing added afterwards.
     */
    protected InventoryNode create(VcloudDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, discoveryItem);
        return node;
    }

    protected InventoryNode create(Organization organization, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, organization);
        return node;
    }

    protected InventoryNode create(VirtualDatacenter vdc, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, vdc);
        return node;
    }

    protected InventoryNode create(Vapp vapp, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, vapp);
        // vApps, like VMs, are marked replicable after the shared fields are filled.
        node.setReplicable(true);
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
        // Every node of these types gets the item's id as its identifier and its vid from
        // InventoryTypeService.toVid. The type name and subtype come from InventoryTypeService for
        // the item's runtime class. An item that is not Hierarchical is always accessible; a
        // Hierarchical one reports its own isAccessible.
        node.setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setType(InventoryTypeService.getTypeInfoFromInstance(item).getTypeName())
                .setSubType(InventoryTypeService.getSubType(item))
                .setAccessible(!(item instanceof Hierarchical hierarchical) || hierarchical.isAccessible());
    }
}
