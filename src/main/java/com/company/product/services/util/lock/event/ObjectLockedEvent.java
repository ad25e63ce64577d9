/*
 * Immutable notice of a lock just taken, carrying its metadata, an owner that may be null and the
 * recursive flag.
 */
package com.company.product.services.util.lock.event;

import com.company.product.services.core.annotations.N;
import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.util.lock.model.LockMetadata;
import com.company.product.services.util.lock.model.LockOwner;

/**
 * An item was locked (recursive: taken again by the thread holding it).
 */
@EventObject(uuid = "6B3A2F90C1D84E7FA2B51C8E0D9F4A21", id = "object.locked", isTransient = true)
public class ObjectLockedEvent implements BasicEvent {

	private final LockMetadata lockMetadata;
	@N
	private final LockOwner owner;
	/**
	 * True when the acquisition only raised the reference count of an existing lock.
	 */
	private final boolean recursive;

	public ObjectLockedEvent(LockMetadata lockMetadata, @N LockOwner owner, boolean recursive) {
		this.lockMetadata = lockMetadata;
		this.owner = owner;
		this.recursive = recursive;
	}

	public LockMetadata getLockMetadata() {
		return lockMetadata;
	}

	public LockOwner getOwner() {
		return owner;
	}

	public boolean isRecursive() {
		return recursive;
	}

	@Override
	public String toEnglishString() {
		// The owner is left out, since the metadata's text already names it.
		return "ObjectLockedEvent{" + lockMetadata + ", recursive=" + recursive + "}";
	}
}
