/*
 * Builds inventory nodes for Backblaze B2 accounts and their buckets, with both overloads filling
 * the shared fields through fill. Only account nodes are marked replicable, and neither overload
 * reads fillInExtendedInfo.
 */
package com.company.product.hypervisors.backblaze.inventory.facade.factory;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeBucket;
import com.company.product.hypervisors.backblaze.discovery.core.model.BackblazeDiscoveryItem;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Inventory nodes of Backblaze B2 accounts and buckets.
 */
@Component
public class BackblazeInventoryNodeFactory extends AbstractInventoryNodeFactory {

    protected InventoryNode create(BackblazeDiscoveryItem backblazeDiscoveryItem, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, backblazeDiscoveryItem);
        // Bucket nodes are not marked replicable, so this is the only difference between the two
        // kinds of node.
        node.setReplicable(true);
        return node;
    }

    protected InventoryNode create(BackblazeBucket backblazeBucket, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, backblazeBucket);
        return node;
    }

    /**
     * The fields every node of these items carries: id, vid, name, type and accessibility.
     */
    private static void fill(InventoryNodeImpl node, Identifiable item) {
        // An item that is not Hierarchical always counts as accessible, while a Hierarchical item
        // reports its own isAccessible.
        node.setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setType(InventoryTypeService.getTypeInfoFromInstance(item).getTypeName())
                .setAccessible(!(item instanceof Hierarchical hierarchical) || hierarchical.isAccessible());
    }
}
