package com.company.product.services.core.request;

/**
 * A request that can ask to be skipped, instead of waiting or failing, when the locks it needs
 * cannot be taken.
 */
public interface SupportsSkipOnLockFail {

	boolean isSkipOnLockFail();
}
