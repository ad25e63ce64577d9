/*
 * Holds a snapshot of an item's lock state, with a flag each for shared and exclusive plus the
 * reasons and owners behind them; isLocked is true when either flag is set.
 */
package com.company.product.services.util.lock.model;

import com.company.product.services.util.lock.LockingConstants;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;
import lombok.ToString;

/**
 * Whether an item is locked (shared, exclusive), why and by whom.
 */
@Getter
@ToString
public class LockedStatus {

	private final boolean shared;
	private final boolean exclusive;
	private final Collection<LockingConstants.LOCK_REASON> lockReasons;
	private final Collection<LockOwner> lockOwners;

	public LockedStatus(boolean shared, boolean exclusive, Collection<LockingConstants.LOCK_REASON> lockReasons, Collection<LockOwner> lockOwners) {
		this.shared = shared;
		this.exclusive = exclusive;
		// Both collections are copied into new lists, so later changes to the caller's collections
		// do not show here; a null collection throws.
		this.lockReasons = new ArrayList<>(lockReasons);
		this.lockOwners = new ArrayList<>(lockOwners);
	}

	public boolean isLocked() {
		return shared || exclusive;
	}
}
