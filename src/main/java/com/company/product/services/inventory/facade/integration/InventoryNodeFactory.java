package com.company.product.services.inventory.facade.integration;

import com.company.product.api.services.inventory.model.BackupObjectNode;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.facade.factory.InventoryNodeFactoryException;

import java.util.Collection;
import java.util.List;

/**
 * Turns inventory items of the classes it manages into console nodes. InventoryNodeService picks the
 * factory by the item's class.
 */
public interface InventoryNodeFactory {

    /**
     * The item classes this factory builds nodes of.
     */
    Collection<Class> getManagedClasses();

    InventoryNode create(Identifiable source) throws InventoryNodeFactoryException;

    /**
     * The node with the details shown when the item is opened.
     */
    InventoryNode createExtended(Identifiable source) throws InventoryNodeFactoryException;

    InventoryNode createWithChildren(Identifiable source, List<InventoryNode> children) throws InventoryNodeFactoryException;

    InventoryNode createExtendedWithChildren(Identifiable source, List<InventoryNode> children) throws InventoryNodeFactoryException;

    /**
     * The name of a backup node with the description of its item, or null to keep the plain name.
     */
    String createNameWithDescription(BackupObjectNode node);
}
