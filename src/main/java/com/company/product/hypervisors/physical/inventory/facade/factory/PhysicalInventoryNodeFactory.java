/*
 * Builds inventory nodes for physical discovery items, machine groups and machines. The three
 * create overloads differ only in their parameter type, and each makes a fresh InventoryNodeImpl
 * that fill populates. fill sets the same identity fields for all three: id, vid, name, type name,
 * subtype and accessibility. The type name comes from the inventory type service, so each item's
 * class must be registered there.
 */
package com.company.product.hypervisors.physical.inventory.facade.factory;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachineGroup;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Inventory nodes of the physical items the physical collector lists: discovery items, machine groups and machines.
 */
@Component
public class PhysicalInventoryNodeFactory extends AbstractInventoryNodeFactory {

    protected InventoryNode create(PhysicalDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, discoveryItem);
        return node;
    }

    protected InventoryNode create(PhysicalMachineGroup group, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, group);
        return node;
    }

    protected InventoryNode create(PhysicalMachine machine, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, machine);
        return node;
    }

    /**
     * The fields every node of these items carries: id, vid, name, type, subtype and accessibility.
     */
    private static void fill(InventoryNodeImpl node, Identifiable item) {
        // getTypeInfoFromInstance must find the item's type, or getTypeName is called on null.
        // Items that are not Hierarchical are always accessible; Hierarchical ones report their
        // own flag.
        node.setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setType(InventoryTypeService.getTypeInfoFromInstance(item).getTypeName())
                .setSubType(InventoryTypeService.getSubType(item))
                .setAccessible(!(item instanceof Hierarchical hierarchical) || hierarchical.isAccessible());
    }
}
