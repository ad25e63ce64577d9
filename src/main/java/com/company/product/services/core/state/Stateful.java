package com.company.product.services.core.state;

/**
 * An item with a state: usable (OK), failing (ERROR) or unreachable (INACCESSIBLE).
 */
public interface Stateful {

	enum STATE {
		OK,
		ERROR,
		INACCESSIBLE;

		public boolean isOk() {
			return this == OK;
		}

		public boolean isInaccessible() {
			return this == INACCESSIBLE;
		}
	}

	STATE getState();
}
