package com.company.product.api.services.inventory.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The plain inventory node; the nodes of each item kind extend it with what the console shows of
 * them. A node created without an item (no vid) serves as the invisible root of a collected tree.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class InventoryNodeImpl implements InventoryNode {

    private Long identifier;
    private String vid;
    private String name;
    private String type;
    /**
     * The finer kind of the item within its type, or null.
     */
    private String subType;
    private boolean accessible = true;
    /**
     * Whether the item can be the source of a replication job.
     */
    private boolean replicable;
    /**
     * Bit flags of the item's states the console marks (locked, used by jobs...).
     */
    private Long flags = 0L;
    private List<InventoryNode> children;

    public InventoryNodeImpl(Long identifier, String name) {
        this.identifier = identifier;
        this.name = name;
    }

    @Override
    public InventoryNodeImpl setChildren(List<InventoryNode> children) {
        this.children = children;
        return this;
    }

    @Override
    public InventoryNodeImpl addChild(InventoryNode child) {
        if (children == null || children == Collections.<InventoryNode>emptyList()) {
            children = new ArrayList<>();
        }
        children.add(child);
        return this;
    }

    @Override
    public InventoryNodeImpl setNoChildren() {
        children = Collections.emptyList();
        return this;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{vid='" + vid + "', name='" + name + "', type='" + type + "'}";
    }
}
