package com.company.product.services.util.lock.model;

import com.company.product.services.core.annotations.N;

import org.joda.time.DateTime;

/**
 * A lock held: its result, when it expires (a timed lock is released by the periodic sweep), the
 * thread it is bound to (that thread may take it again, counted by refCount) and whether it is
 * silent (not logged, no events).
 */
public class LockMetadata {

	private final LockResult lockResult;
	@N
	private Long lifetimeMillis;
	@N
	private DateTime expires;
	@N
	private final Long threadId;
	private final boolean silent;
	private final DateTime created;
	private int refCount = 1;

	/**
	 * expiresInMillis: the lock's lifetime from now (null: until released).
	 */
	public LockMetadata(LockResult lockResult, @N Long expiresInMillis, @N Long threadId, boolean silent) {
		this.lockResult = lockResult;
		this.created = DateTime.now();
		this.lifetimeMillis = expiresInMillis;
		this.expires = expiresInMillis == null ? null : created.plus(expiresInMillis);
		this.threadId = threadId;
		this.silent = silent;
	}

	public LockResult getLockResult() {
		return lockResult;
	}

	@N
	public DateTime getExpires() {
		return expires;
	}

	/**
	 * Makes a timed lock permanent (until released) and returns it.
	 */
	public LockMetadata convertToSolid() {
		lifetimeMillis = null;
		expires = null;
		return this;
	}

	/**
	 * Restarts the lifetime of a timed lock from now.
	 */
	public void refresh() {
		if (lifetimeMillis != null) {
			expires = DateTime.now().plus(lifetimeMillis);
		}
	}

	@N
	public Long getThreadId() {
		return threadId;
	}

	public boolean isSilent() {
		return silent;
	}

	public DateTime getCreated() {
		return created;
	}

	public int getRefCount() {
		return refCount;
	}

	public void incRefCount() {
		refCount++;
	}

	public void decRefCount() {
		refCount--;
	}

	/**
	 * No references are left.
	 */
	public boolean canBeDestroyed() {
		return refCount <= 0;
	}

	public boolean isSameThread(@N Long otherThreadId) {
		return threadId != null && threadId.equals(otherThreadId);
	}

	@Override
	public String toString() {
		return "LockMetadata{" + lockResult.getLockType() + " " + lockResult.getType() + "#" + lockResult.getId() + ", uuid=" + lockResult.getUuid() + ", owner=" + lockResult.getOwner()
				+ ", reason=" + lockResult.getLockReason() + ", refCount=" + refCount + ", thread=" + threadId + ", expires=" + expires + "}";
	}
}
