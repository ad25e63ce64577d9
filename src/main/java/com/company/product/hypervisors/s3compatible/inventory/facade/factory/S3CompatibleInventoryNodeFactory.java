/*
 * Turns S3-compatible discovery items, regions and buckets into inventory nodes. Each create
 * overload builds a new InventoryNodeImpl, passes it to the private fill helper to set the fields
 * all three kinds share, and returns it. The overload that runs is chosen by the argument's static
 * type. Only the discovery-item overload adds anything beyond fill.
 */
package com.company.product.hypervisors.s3compatible.inventory.facade.factory;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleBucket;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleDiscoveryItem;
import com.company.product.hypervisors.s3compatible.discovery.core.model.S3CompatibleRegion;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Inventory nodes of S3-compatible accounts, regions and buckets.
 */
@Component
public class S3CompatibleInventoryNodeFactory extends AbstractInventoryNodeFactory {

    protected InventoryNode create(S3CompatibleDiscoveryItem s3CompatibleDiscoveryItem, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, s3CompatibleDiscoveryItem);
        // Only the account-level node is flagged replicable. Region and bucket nodes keep whatever
        // InventoryNodeImpl sets by default.
        node.setReplicable(true);
        return node;
    }

    protected InventoryNode create(S3CompatibleRegion s3CompatibleRegion, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, s3CompatibleRegion);
        return node;
    }

    protected InventoryNode create(S3CompatibleBucket s3CompatibleBucket, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, s3CompatibleBucket);
        return node;
    }

    /**
     * The fields every node of these items carries: id, vid, name, type and accessibility.
     */
    private static void fill(InventoryNodeImpl node, Identifiable item) {
        // The setters chain, each returning the node. Accessibility is true for any item that is
        // not Hierarchical. A Hierarchical item whose isAccessible returns false gives false, and
        // one returning true gives true.
        node.setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setType(InventoryTypeService.getTypeInfoFromInstance(item).getTypeName())
                .setAccessible(!(item instanceof Hierarchical hierarchical) || hierarchical.isAccessible());
    }
}
