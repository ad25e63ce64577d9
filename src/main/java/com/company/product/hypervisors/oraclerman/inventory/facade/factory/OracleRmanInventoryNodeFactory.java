/*
 * Builds inventory nodes for four Oracle RMAN model types, one overload each. Every overload makes
 * a new InventoryNodeImpl and copies the common fields through fill, so a change to fill changes
 * all four kinds of node at once. Only the discovery item overload sets anything beyond those
 * fields.
 */
package com.company.product.hypervisors.oraclerman.inventory.facade.factory;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Inventory nodes of the Oracle RMAN items the Oracle RMAN collector lists: discovery items,
 * database groups, databases and database savepoints.
 */
@Component
public class OracleRmanInventoryNodeFactory extends AbstractInventoryNodeFactory {

    protected InventoryNode create(OracleRmanDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, discoveryItem);
        // Only discovery item nodes are set replicable here. Group, database and savepoint nodes
        // keep whatever value InventoryNodeImpl starts with.
        node.setReplicable(true);
        return node;
    }

    /**
     * Group, database and savepoint nodes get nothing beyond the common fields from fill.
     */
    protected InventoryNode create(OracleRmanDatabaseGroup databaseGroup, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, databaseGroup);
        return node;
    }

    protected InventoryNode create(OracleRmanDatabase database, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, database);
        return node;
    }

    protected InventoryNode create(OracleRmanDatabaseSavepoint savepoint, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, savepoint);
        return node;
    }

    /**
     * The fields every node of these items carries: id, vid, name, type, subtype and accessibility.
     */
    private static void fill(InventoryNodeImpl node, Identifiable item) {
        // The vid, type and subtype come from InventoryTypeService for the item's runtime class.
        // Accessible is true for any item that is not Hierarchical, so only a Hierarchical item
        // whose isAccessible is false yields an inaccessible node.
        node.setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setType(InventoryTypeService.getTypeInfoFromInstance(item).getTypeName())
                .setSubType(InventoryTypeService.getSubType(item))
                .setAccessible(!(item instanceof Hierarchical hierarchical) || hierarchical.isAccessible());
    }
}
