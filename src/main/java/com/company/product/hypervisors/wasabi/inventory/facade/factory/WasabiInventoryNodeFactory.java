/*
 * Builds inventory nodes for Wasabi accounts, regions and buckets, one create overload per item
 * type. Each overload fills the shared fields through fill. Region nodes use WasabiRegionNodeDto,
 * which fill accepts as an InventoryNodeImpl.
 */
package com.company.product.hypervisors.wasabi.inventory.facade.factory;

import com.company.product.api.hypervisors.wasabi.inventory.model.WasabiRegionNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiBucket;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;
import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiRegion;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Inventory nodes of Wasabi accounts, regions and buckets.
 */
@Component
public class WasabiInventoryNodeFactory extends AbstractInventoryNodeFactory {

    protected InventoryNode create(WasabiDiscoveryItem wasabiDiscoveryItem, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, wasabiDiscoveryItem);
        // Only account nodes are marked replicable; region and bucket nodes keep the node's
        // default.
        node.setReplicable(true);
        return node;
    }

    protected InventoryNode create(WasabiRegion wasabiRegion, boolean fillInExtendedInfo) {
        WasabiRegionNodeDto node = new WasabiRegionNodeDto();
        fill(node, wasabiRegion);
        return node;
    }

    protected InventoryNode create(WasabiBucket wasabiBucket, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, wasabiBucket);
        return node;
    }

    /**
     * The fields every node of these items carries: id, vid, name, type and accessibility.
     */
    private static void fill(InventoryNodeImpl node, Identifiable item) {
        // The vid and type name are both derived from the item by InventoryTypeService. An item
        // that is not Hierarchical always counts as accessible, while a Hierarchical one reports
        // its own isAccessible.
        node.setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setType(InventoryTypeService.getTypeInfoFromInstance(item).getTypeName())
                .setAccessible(!(item instanceof Hierarchical hierarchical) || hierarchical.isAccessible());
    }
}
