package com.company.product.hypervisors.oraclerman.inventory.facade.collector;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a Oracle RMAN inventory view under a root node: each item gets one node, hung under the node
 * of its parent (created on the way up) or under the root when the parent chain ends.
 */
public class InventoryCollectContext {

    private final InventoryNode root;
    private final InventoryNodeService inventoryNodeService;
    private final boolean filtered;
    private final Map<String, InventoryNode> nodes = new HashMap<>();

    public InventoryCollectContext(InventoryNode root, InventoryNodeService inventoryNodeService, boolean filtered) {
        this.root = root;
        this.inventoryNodeService = inventoryNodeService;
        this.filtered = filtered;
        if (root.getVid() != null) {
            nodes.put(root.getVid(), root);
        }
    }

    public boolean isFiltered() {
        return filtered;
    }

    /**
     * The node of the item, created (with those of its parents) when it has none yet.
     */
    public InventoryNode getOrCreateNode(Identifiable item) throws InventoryNodeFactoryException {
        String vid = InventoryTypeService.toVid(item);
        InventoryNode node = vid == null ? null : nodes.get(vid);
        if (node != null) {
            return node;
        }
        node = inventoryNodeService.create(item);
        if (vid != null) {
            nodes.put(vid, node);
        }
        Hierarchical parent = item instanceof Hierarchical hierarchical ? hierarchical.getParent() : null;
        InventoryNode parentNode = parent instanceof Identifiable identifiableParent && parent != item
                ? getOrCreateNode(identifiableParent) : root;
        // A shared empty list (a leaf) cannot take children, so it is replaced like a missing one.
        if (parentNode.getChildren() == null || parentNode.getChildren() == (Object) Collections.emptyList()) {
            parentNode.setChildren(new ArrayList<>());
        }
        parentNode.addChild(node);
        return node;
    }
}
