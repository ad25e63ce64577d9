/*
 * Turns Azure storage accounts and blob containers into inventory nodes. Both create overloads
 * build a fresh InventoryNodeImpl and hand it to fill for the fields they share. Only the account
 * node is then marked replicable.
 */
package com.company.product.hypervisors.azure.inventory.facade.factory;

import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.hypervisors.azure.discovery.core.model.AzureDiscoveryItem;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;

import org.springframework.stereotype.Component;

/**
 * Inventory nodes of Azure storage accounts and blob containers.
 */
@Component
public class AzureInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * Account nodes are set replicable after fill; the container overload below never sets that
     * flag.
     */
    protected InventoryNode create(AzureDiscoveryItem azureDiscoveryItem, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, azureDiscoveryItem);
        node.setReplicable(true);
        return node;
    }

    protected InventoryNode create(AzureBlobContainer azureBlobContainer, boolean fillInExtendedInfo) {
        InventoryNodeImpl node = new InventoryNodeImpl();
        fill(node, azureBlobContainer);
        return node;
    }

    /**
     * The fields every node of these items carries: id, vid, name, type and accessibility.
     */
    private static void fill(InventoryNodeImpl node, Identifiable item) {
        // Vid and type name both come from InventoryTypeService, so they match what other code
        // derives from the same item. An item that is not Hierarchical always counts as
        // accessible, while a Hierarchical one takes its own isAccessible value.
        node.setIdentifier(item.getId())
                .setVid(InventoryTypeService.toVid(item))
                .setName(item.getName())
                .setType(InventoryTypeService.getTypeInfoFromInstance(item).getTypeName())
                .setAccessible(!(item instanceof Hierarchical hierarchical) || hierarchical.isAccessible());
    }
}
