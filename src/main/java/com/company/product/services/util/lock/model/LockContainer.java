package com.company.product.services.util.lock.model;

import com.company.product.services.core.annotations.N;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of locking several items at once: all locks taken, or none (with what blocked
 * first).
 */
public class LockContainer implements Lock {

	private final List<LockResult> locks;
	@N
	private final BlockingLockInfo firstBlockingLockInfo;

	public LockContainer(@N List<LockResult> locks, @N BlockingLockInfo firstBlockingLockInfo) {
		this.locks = locks == null ? new ArrayList<>() : new ArrayList<>(locks);
		this.firstBlockingLockInfo = firstBlockingLockInfo;
	}

	/**
	 * The granted locks of the containers (any may be null) in one container.
	 */
	public static LockContainer mergeSuccessfulLocks(@N LockContainer... containers) {
		List<LockResult> merged = new ArrayList<>();
		for (LockContainer container : containers == null ? new LockContainer[0] : containers) {
			if (container != null) {
				for (LockResult lock : container.getLocks()) {
					if (lock.granted()) {
						merged.add(lock);
					}
				}
			}
		}
		return new LockContainer(merged, null);
	}

	public List<LockResult> getLocks() {
		return Collections.unmodifiableList(locks);
	}

	public boolean isEmpty() {
		return locks.isEmpty();
	}

	/**
	 * Granted when nothing blocked and every lock in it is granted.
	 */
	public boolean areAllGranted() {
		if (firstBlockingLockInfo != null) {
			return false;
		}
		for (LockResult lock : locks) {
			if (!lock.granted()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean granted() {
		return areAllGranted();
	}

	@Override
	public BlockingLockInfo getFirstBlockingLockInfo() {
		return firstBlockingLockInfo;
	}

	@Override
	public String toString() {
		return "LockContainer{locks=" + locks + ", firstBlockingLockInfo=" + firstBlockingLockInfo + "}";
	}
}
