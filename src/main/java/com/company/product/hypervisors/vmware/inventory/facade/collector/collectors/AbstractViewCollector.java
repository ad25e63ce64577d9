package com.company.product.hypervisors.vmware.inventory.facade.collector.collectors;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.vmware.inventory.facade.collector.InventoryCollectContext;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Base of the VMware inventory views (hosts and clusters, VMs and templates, storage, networks):
 * loading the items of a type (all, or those whose name contains the filter) and hanging them
 * into the view.
 */
public abstract class AbstractViewCollector {

    protected final InventoryNodeService inventoryNodeService;
    protected final GenericResolver gr;

    protected AbstractViewCollector(InventoryNodeService inventoryNodeService, GenericResolver gr) {
        this.inventoryNodeService = inventoryNodeService;
        this.gr = gr;
    }

    /**
     * The view's top-level nodes, for the whole inventory (null root) or below the root.
     */
    public abstract List<InventoryNode> run(@N Identifiable candidateRoot, @N String filter, ApiConstants.INVENTORY_VIEW_TYPE viewType)
            throws InventoryCollectorException;

    /**
     * All items of the type in name order, or only those whose name contains the filter (case
     * insensitive). The list is mutable.
     */
    protected <T> List<T> loadFilteredIf(Class<T> clazz, @N String filter) {
        return new ArrayList<>(filter == null || filter.isEmpty() ? gr.getAllSortedByName(clazz) : gr.searchByPartialName(clazz, filter));
    }

    /**
     * Hangs each item (with its parents) into the view.
     */
    protected void processNodes(Collection<? extends Identifiable> items, InventoryCollectContext context) throws Exception {
        for (Identifiable item : items) {
            context.getOrCreateNode(item);
        }
    }
}
