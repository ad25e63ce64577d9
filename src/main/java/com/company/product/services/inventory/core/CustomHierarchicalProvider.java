package com.company.product.services.inventory.core;

import com.company.product.services.core.model.Hierarchical;

/**
 * Tells the parent an item has in a particular inventory view (which may differ from its own parent,
 * e.g. when discovery items are hidden); null for an item at the top.
 */
@FunctionalInterface
public interface CustomHierarchicalProvider {

    Hierarchical getParent(Hierarchical item);
}
