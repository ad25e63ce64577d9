package com.company.product.api.services.inventory.model;

import java.util.List;

/**
 * A node of an inventory tree shown by the console: an inventory item (by its vid and id), or an
 * artificial node grouping items. Children are null while not loaded, empty when the node has none.
 */
public interface InventoryNode {

    /**
     * The id of the item in its table (null for artificial nodes).
     */
    Long getIdentifier();

    String getVid();

    String getName();

    /**
     * The item's type name (as InventoryTypeService names types).
     */
    String getType();

    List<InventoryNode> getChildren();

    InventoryNode setChildren(List<InventoryNode> children);

    /**
     * Adds a child, creating the child list when there is none.
     */
    InventoryNode addChild(InventoryNode child);

    /**
     * Marks the node as a leaf: it has no children and none are to be loaded.
     */
    InventoryNode setNoChildren();
}
