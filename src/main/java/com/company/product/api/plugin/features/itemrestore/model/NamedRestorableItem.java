package com.company.product.api.plugin.features.itemrestore.model;


/**
 * A restorable item with a name.
 */
public interface NamedRestorableItem extends RestorableItem {

	String getName();
}
