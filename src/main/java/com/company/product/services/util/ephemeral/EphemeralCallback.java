package com.company.product.services.util.ephemeral;

/**
 * Told about an ephemeral object that has expired: whether to keep it for another period, and
 * that it has been removed.
 */
public interface EphemeralCallback {

	/**
	 * True keeps the expired object for another time-to-live period.
	 */
	boolean shouldProlong(Object object);

	void onAfterRemove(Object object);
}
