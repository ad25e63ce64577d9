package com.company.product.services.util.lock.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.util.lock.LockingConstants;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Who holds the lock that refused a request, and why.
 */
@Getter
@ToString
@AllArgsConstructor
public class BlockingLockInfo {

	@N
	private final LockOwner lockOwner;
	@N
	private final LockingConstants.LOCK_REASON lockReason;
}
