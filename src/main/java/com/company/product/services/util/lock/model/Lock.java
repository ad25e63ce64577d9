package com.company.product.services.util.lock.model;

import com.company.product.services.core.annotations.N;

/**
 * The outcome of a lock request: granted or not, and if not, what blocked it first.
 */
public interface Lock {

	boolean granted();

	default boolean notGranted() {
		return !granted();
	}

	@N
	BlockingLockInfo getFirstBlockingLockInfo();
}
