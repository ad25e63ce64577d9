package com.company.product.services.util.lock.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;

import java.util.UUID;

import lombok.Getter;
import lombok.ToString;

/**
 * One lock request's outcome: the lock taken (with its uuid, used to release it) or, when
 * refused, what blocked it.
 *
 * @param <T> the kind of item locked (callers may write {@code LockResult<TransporterHost>});
 *            only documents the caller's intent
 */
@Getter
@ToString
public class LockResult<T> implements Lock {

	private final String uuid;
	private final HasTypeId type;
	@N
	private final Long id;
	private final LockService.LOCK_TYPE lockType;
	@N
	private final LockOwner owner;
	@N
	private final LockingConstants.LOCK_REASON lockReason;
	private final boolean granted;
	@N
	private final BlockingLockInfo firstBlockingLockInfo;

	private LockResult(HasTypeId type, @N Long id, LockService.LOCK_TYPE lockType, @N LockOwner owner, @N LockingConstants.LOCK_REASON lockReason, boolean granted,
			@N BlockingLockInfo firstBlockingLockInfo) {
		this.uuid = UUID.randomUUID().toString();
		this.type = type;
		this.id = id;
		this.lockType = lockType;
		this.owner = owner;
		this.lockReason = lockReason;
		this.granted = granted;
		this.firstBlockingLockInfo = firstBlockingLockInfo;
	}

	public static <T> LockResult<T> acceptLock(HasTypeId type, LockService.LOCK_TYPE lockType, Long id, @N LockOwner owner, @N LockingConstants.LOCK_REASON lockReason) {
		return new LockResult<>(type, id, lockType, owner, lockReason, true, null);
	}

	public static <T> LockResult<T> rejectLock(HasTypeId type, @N Long id, LockService.LOCK_TYPE lockType, @N LockOwner owner, @N LockingConstants.LOCK_REASON lockReason,
			@N BlockingLockInfo firstBlockingLockInfo) {
		return new LockResult<>(type, id, lockType, owner, lockReason, false, firstBlockingLockInfo);
	}

	@Override
	public boolean granted() {
		return granted;
	}

	/**
	 * Whether this is an exclusive (writer) lock.
	 */
	public boolean isWriterLock() {
		return lockType == LockService.LOCK_TYPE.EXCLUSIVE;
	}
}
