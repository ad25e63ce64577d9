package com.company.product.services.util.lock.event;

import com.company.product.services.event.annotations.EventObject;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.util.lock.model.LockMetadata;

/**
 * A lock was released (deleted: the item is now free of that lock; false while references of a
 * recursive lock remain).
 */
@EventObject(uuid = "9E4C1B7D2A3F4B8C9D0E1F2A3B4C5D61", id = "object.unlocked", isTransient = true)
public class ObjectUnlockedEvent implements BasicEvent {

	private final LockMetadata lockMetadata;
	private final boolean deleted;

	public ObjectUnlockedEvent(LockMetadata lockMetadata, boolean deleted) {
		this.lockMetadata = lockMetadata;
		this.deleted = deleted;
	}

	public LockMetadata getLockMetadata() {
		return lockMetadata;
	}

	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public String toEnglishString() {
		return "ObjectUnlockedEvent{" + lockMetadata + ", deleted=" + deleted + "}";
	}
}
