package com.company.product.services.util.lock;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.Collection;
import java.util.List;

/**
 * Distributed locking service. Defines locks on database level. Should be used in case when in-memory locking is not applicable.
 * Timed lock example:
 * attempts {@link #DEFAULT_RETRY_COUNT} times to get lock. During each attempt new uuid generated.
 * the locked element will be associated with the last uuid only. To iterate over uuids user might use{@link LockResult#uuids}.
 * To refresh an exists lock, be sure that the uuid was generated before using {@link #lock(HasTypeId, Long, LOCK_TYPE, LockOwner, LockingConstants.LOCK_REASON, Long)} method.
 * In other case new expired timed lock with the new uuid will be generated.
 */
public interface LockService {
    // default values
    int DEFAULT_RETRY_DELAY = 2000; //ms.
    /**
     * Each attempt generates a new uuid. With the default of 3, a timed lock can collect up to
     * three uuids in LockResult#uuids, but the element stays tied only to the last. Raising the
     * count lengthens the wait and the uuid list.
     */
    int DEFAULT_RETRY_COUNT = 3;

    /**
     * Types of the lock.
     * {@code SHARED} - will be acquired with the existing {@code SHARED} or {@code EXCLUSIVE} lock
     * {@code EXCLUSIVE} - success in case if element is not locked only
     */
    enum LOCK_TYPE {SHARED, EXCLUSIVE};

    /**
     * Unlike the list overload below, this one takes no LockRetryPolicy.
     */
    LockResult lock(LockRequest lockRequest);

    /**
     * Locks given types and ids and tries many times
     *
     * @param lockRequest
     * @param retryPolicy
     * @return Locking container which keeps lock results for each locking request
     */
    LockContainer lock(List<LockRequest> lockRequest, @N LockRetryPolicy retryPolicy);

    /**
     * Locks given type and id.
     *
     * @param lockType
     * @param timeout:  timeout is in milliseconds (ms.) - for how long to lock the entity. Null means a timed lock is not required.
     * @return object responsible for unlocking and iterating uuids
     */
    LockResult lock(HasTypeId hasTypeId, Long id, LOCK_TYPE lockType, LockOwner lockOwner, LOCK_REASON reason, @N Long timeout);

    /**
     * Locks given entity
     *
     * @param hasId
     * @param timeout: timeout is in milliseconds (ms.) - for how long to lock the entity. Null means a timed lock is not required.
     * @return object responsible for unlocking and iterating uuids
     */
    LockResult lock(Identifiable hasId, LOCK_TYPE lockType, LockOwner lockOwner, LOCK_REASON reason, @N Long timeout);

    /**
     * Locks given typeId and automatically calculates application node.
     *
     * @param hasId
     * @return object responsible for unlocking and iterating uuids
     */
    LockResult lock(Identifiable hasId, LockOwner lockOwner, LOCK_REASON reason);

    /**
     * Locks several instances of the same type.
     *
     * @param reason
     * @return internally creates map of entity id-lock result.
     */
    LockContainer lock(HasTypeId hasTypeId, Collection<Long> ids, LockOwner lockOwner, LOCK_REASON reason);

    /**
     * This method tries to create a new lock entry. In case of previous existence of the lock, the attempt will fail.
     * <p>
     * Acquires only simple lock attempting to create lock entry in the database as it is.
     * Could fail if the {@code typeId} already exists. Does not wait for release the existing locks,
     * but {@link LockService#lock(HasTypeId, Long, LOCK_TYPE, LockOwner, LOCK_REASON, Long)} does it.
     *
     * @param hasTypeId
     * @param id
     * @param lockOwner
     * @param reason
     * @return
     */
    LockResult lock(HasTypeId hasTypeId, Long id, LockOwner lockOwner, LOCK_REASON reason);

    /**
     * The HasTypeId plus Long id form and the Identifiable form address the same element. Keep the
     * two overloads of each query returning the same answer for one element.
     */
    boolean isLocked(HasTypeId hasTypeId, Long id);

    List<? extends Identifiable> isLocked(List<? extends Identifiable> hasObjects);

    /**
     * Checks is the object locked.
     *
     * @param hasId
     * @return
     */
    boolean isLocked(Identifiable hasId);


    boolean isLocked(String uuid, HasTypeId hasTypeId, Long id);

    /**
     * A SHARED lock can be taken while an EXCLUSIVE one exists, so isLockedShared and
     * isLockedExclusive can both be true for the same element.
     */
    boolean isLockedShared(HasTypeId hasTypeId, Long id);

    /**
     * Checks is element has a shared lock attached to it.
     *
     * @param hasId
     * @return true if the provided element has a shared lock. False otherwise.
     */
    boolean isLockedShared(Identifiable hasId);

    /**
     * A false result here does not mean the element is unlocked, because a shared lock may still
     * be held. Use isLocked for "any lock".
     */
    boolean isLockedExclusive(HasTypeId hasTypeId, Long id);

    /**
     * Checks is element has an exclusive lock attached to it.
     *
     * @param hasId
     * @return true if the provided element has an exclusive lock. False otherwise.
     */
    boolean isLockedExclusive(Identifiable hasId);

    /**
     * Get lock status of given item
     *
     * @param hasTypeId
     * @param id
     * @return
     */
    LockedStatus getLockedStatus(HasTypeId hasTypeId, Long id);

    /**
     * Get lock status of given item
     *
     * @param hasId
     * @return
     */
    LockedStatus getLockedStatus(Identifiable hasId);

    /**
     * Updates an existing lock setting its new timeout.
     * <p>Also replaces previously created lock.</p>
     * <p>The @param uuid (lock id) - If the uuid is contained in {@link LockResult.uuids} of the provided {@link LockResult} - i.e. it means that this uuid is relating to the currently existing active lock in db then the existing lock gets refreshed.</p>
     * Locks must be of {@link LOCK_TYPE.SHARED}.
     *
     * @param uuid    optional, if null, then lets db generate it and it means new shared lock needs to be inserted not refreshed possible existing shared lock
     * @param timeout
     */
    LockResult refresh(String uuid, HasTypeId hasTypeId, Long id, LOCK_TYPE lockType, LockOwner lockOwner, LOCK_REASON reason, @N Long timeout, @N LockRetryPolicy retryPolicy);

    /**
     * Requests to replace timed lock of given type and without timeout.
     * Respects first/primary data flow (Backup + Backup Copy + Replica) running on same backup object,
     * transfer only blocking lock from primary to secondary flow, while allow the primary flow to run.
     *
     * @WARNING: uuid is used only for shared lock!
     */
    LockResult replaceTimedLock(@N String uuid, HasTypeId hasTypeId, Long id, LOCK_TYPE lockType, LockOwner lockOwner, LOCK_REASON reason);

    /**
     * Releases the acquired lock. It may be both shared and exclusive.
     *
     * @param lockResultNullSafe nullable
     */
    void unlock(LockResult lockResultNullSafe);

    /**
     * Releases the locks acquired through LockContainer.
     *
     * @param lockContainerNullSafe nullable
     */
    void unlock(LockContainer lockContainerNullSafe);

    /**
     * Releases the given locks.
     * It may be both shared and exclusive.
     *
     * @param lockContainer
     */
    void unlock(Collection<LockResult> lockContainer);

    /**
     * Releases the acquired lock related to given uuids.
     * It won't release a lock for entity if there is another uuid in db which is not defined in the provided list.
     *
     * @param collectedSharedLockUuids nullable - Lock ids to be released
     */
    void unlockByUuid(Collection<String> collectedSharedLockUuids);

    void unlock(String id);

    /**
     * @param hasId
     * @return
     */
    LockResult getLockedResult(Identifiable hasId);

    /**
     * Returns the lock of an element already locked. It does not acquire one; the lock overloads
     * do that.
     */
    LockResult getLockedResult(HasTypeId hasTypeId, Long id);
}
