package com.company.product.api.plugin.features.itemrestore.model;


/**
 * A restorable item with a name.
 */
public interface NamedRestorableItem extends RestorableItem {

	String getName();

	/**
	 * True for an item that stands for a group of search results rather than for an item of the recovered
	 * data (a listing holding one is not a plain listing to filter locally); false by default.
	 */
	default boolean isSearchContainer() {
		return false;
	}
}
