package com.company.product.services.core.model;

/**
 * An item with a numeric database id and a display name.
 */
public interface Identifiable {

	Long getId();

	String getName();

	/**
	 * The item's uuid; null for items that have none (those that have one implement IdentifiableUuid).
	 */
	default String getUuid() {
		return null;
	}

	/**
	 * The name shown to users; the name unless the item has a separate display name.
	 */
	default String getDisplayName() {
		return getName();
	}
}
