package com.company.product.services.util.lock.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import lombok.Getter;
import lombok.ToString;

/**
 * A request to lock one item (by type and id, by entity, or by a name for locks on things that are
 * no entity yet): shared or exclusive, for whom and why, whether it binds to the calling thread
 * (which may then take it again), an optional lifetime and retry policy.
 */
@Getter
@ToString
public class LockRequest {

	/**
	 * The type of locks taken on a name instead of an item; the id is derived from the name.
	 */
	public static final HasTypeId NAMED_LOCK_TYPE = new HasTypeId() {
		@Override
		public Long getTypeUuid() {
			return -2L;
		}

		@Override
		public String getTypeName() {
			return "NAMED_LOCK";
		}

		@Override
		public String getValue() {
			return "NAMED_LOCK";
		}

		@Override
		public String toString() {
			return "NAMED_LOCK";
		}
	};

	private final HasTypeId type;
	private final Long id;
	private final LockService.LOCK_TYPE lockType;
	private final LockOwner owner;
	private final boolean bindToThread;
	@N
	private final LockingConstants.LOCK_REASON lockReason;
	@N
	private final LockRetryPolicy retryPolicy;
	@N
	private final Long expires;
	private final boolean silent;

	private LockRequest(HasTypeId type, Long id, LockService.LOCK_TYPE lockType, LockOwner owner, boolean bindToThread, @N LockingConstants.LOCK_REASON lockReason,
			@N LockRetryPolicy retryPolicy) {
		this(type, id, lockType, owner, bindToThread, lockReason, retryPolicy, false);
	}

	private LockRequest(HasTypeId type, Long id, LockService.LOCK_TYPE lockType, LockOwner owner, boolean bindToThread, @N LockingConstants.LOCK_REASON lockReason,
			@N LockRetryPolicy retryPolicy, boolean silent) {
		this.type = type;
		this.id = id;
		this.lockType = lockType;
		this.owner = owner;
		this.bindToThread = bindToThread;
		this.lockReason = lockReason;
		this.retryPolicy = retryPolicy;
		this.expires = null;
		this.silent = silent;
	}

	private static HasTypeId typeOf(Identifiable item) {
		return InventoryTypeService.getTypeInfoFromInstance(item).getType();
	}

	/**
	 * A stable id for a lock name.
	 */
	private static Long idOf(String lockName) {
		return UUID.nameUUIDFromBytes(lockName.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits();
	}

	@N
	private static LockRetryPolicy retry(@N Integer count, @N Integer delay) {
		if (count == null && delay == null) {
			return null;
		}
		return new LockRetryPolicy(count == null ? LockService.DEFAULT_RETRY_COUNT : count, delay == null ? LockService.DEFAULT_RETRY_DELAY : delay, null);
	}

	public static LockRequest exclusive(Identifiable item, LockOwner owner, boolean bindToThread, @N LockingConstants.LOCK_REASON lockReason) {
		return new LockRequest(typeOf(item), item.getId(), LockService.LOCK_TYPE.EXCLUSIVE, owner, bindToThread, lockReason, null);
	}

	public static LockRequest exclusive(HasTypeId type, Long id, LockOwner owner, boolean bindToThread, @N LockingConstants.LOCK_REASON lockReason) {
		return new LockRequest(type, id, LockService.LOCK_TYPE.EXCLUSIVE, owner, bindToThread, lockReason, null);
	}

	/**
	 * A silent lock is neither logged nor announced by events.
	 */
	public static LockRequest exclusive(Identifiable item, LockOwner owner, boolean bindToThread, boolean silent, @N LockingConstants.LOCK_REASON lockReason) {
		return new LockRequest(typeOf(item), item.getId(), LockService.LOCK_TYPE.EXCLUSIVE, owner, bindToThread, lockReason, null, silent);
	}

	public static LockRequest exclusive(Identifiable item, LockOwner owner, boolean bindToThread, int retryCount, int retryDelay, @N LockingConstants.LOCK_REASON lockReason) {
		return new LockRequest(typeOf(item), item.getId(), LockService.LOCK_TYPE.EXCLUSIVE, owner, bindToThread, lockReason, retry(retryCount, retryDelay));
	}

	/**
	 * Bound to the calling thread; retried retryCount times retryDelay ms apart (defaults when
	 * null).
	 */
	public static LockRequest exclusive(Identifiable item, LockOwner owner, @N Integer retryCount, @N Integer retryDelay, @N LockingConstants.LOCK_REASON lockReason) {
		return new LockRequest(typeOf(item), item.getId(), LockService.LOCK_TYPE.EXCLUSIVE, owner, true, lockReason, retry(retryCount, retryDelay));
	}

	/**
	 * A lock on a name, bound to the calling thread.
	 */
	public static LockRequest exclusive(String lockName, LockOwner owner, @N Integer retryCount, @N Integer retryDelay, @N LockingConstants.LOCK_REASON lockReason) {
		return new LockRequest(NAMED_LOCK_TYPE, idOf(lockName), LockService.LOCK_TYPE.EXCLUSIVE, owner, true, lockReason, retry(retryCount, retryDelay));
	}

	/**
	 * An exclusive lock on the inventory item named by its vid ("TYPE-id"), bound to the calling
	 * thread; retried retryCount times retryDelay ms apart unless the stop listener says stop.
	 */
	public static LockRequest exclusive(String vid, LockOwner owner, int retryCount, int retryDelay, @N com.company.product.services.core.progress.StopListener stopListener,
			@N LockingConstants.LOCK_REASON lockReason) {
		return new LockRequest(InventoryTypeService.getTypeInfoFromVid(vid).getType(), InventoryTypeService.getIdFromVid(vid), LockService.LOCK_TYPE.EXCLUSIVE, owner, true,
				lockReason, new LockRetryPolicy(retryCount, retryDelay, stopListener));
	}

	public static LockRequest exclusive(String lockName, LockOwner owner, @N LockingConstants.LOCK_REASON lockReason) {
		return exclusive(lockName, owner, null, null, lockReason);
	}

	public static LockRequest shared(Identifiable item, LockOwner owner, boolean bindToThread, @N LockingConstants.LOCK_REASON lockReason) {
		return new LockRequest(typeOf(item), item.getId(), LockService.LOCK_TYPE.SHARED, owner, bindToThread, lockReason, null);
	}

	public static LockRequest shared(Identifiable item, LockOwner owner, @N LockingConstants.LOCK_REASON lockReason) {
		return shared(item, owner, true, lockReason);
	}

	public static LockRequest shared(HasTypeId type, Long id, LockOwner owner, boolean bindToThread, @N LockingConstants.LOCK_REASON lockReason) {
		return new LockRequest(type, id, LockService.LOCK_TYPE.SHARED, owner, bindToThread, lockReason, null);
	}
}
