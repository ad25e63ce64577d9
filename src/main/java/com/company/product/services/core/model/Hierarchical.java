package com.company.product.services.core.model;

/**
 * An item of the inventory tree: it knows its parent and whether it can be reached. Every such
 * item is an Identifiable, so a parent can be handed on as one.
 *
 * @param <T> the kind of parent, as a caller may note it ({@code Hierarchical<Identifiable>});
 *            getParent itself returns a Hierarchical, as the implementations declare
 */
public interface Hierarchical<T extends Identifiable> extends Identifiable {

	/**
	 * Accessibility condition of an item of the inventory.
	 */
	enum CONDITION {
		NORMAL,
		INACCESSIBLE,
		INACCESSIBLE_VIA_PROXY,
		NOT_FOUND;

		public boolean isNormal() {
			return this == NORMAL;
		}

		/**
		 * Inaccessible, directly or through a proxy.
		 */
		public boolean isInaccessible() {
			return this == INACCESSIBLE || this == INACCESSIBLE_VIA_PROXY;
		}

		public boolean isNotFound() {
			return this == NOT_FOUND;
		}
	}

	Hierarchical getParent();

	boolean isAccessible();

	CONDITION getCondition();

	void setCondition(CONDITION condition);
}
