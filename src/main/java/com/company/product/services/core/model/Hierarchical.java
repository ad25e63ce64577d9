package com.company.product.services.core.model;

/**
 * An item of the inventory tree: it knows its parent and whether it can be reached.
 */
public interface Hierarchical {

	/**
	 * Accessibility condition of an item of the inventory.
	 */
	enum CONDITION {
		NORMAL,
		INACCESSIBLE,
		INACCESSIBLE_VIA_PROXY,
		NOT_FOUND
	}

	Hierarchical getParent();

	boolean isAccessible();

	CONDITION getCondition();

	void setCondition(CONDITION condition);
}
