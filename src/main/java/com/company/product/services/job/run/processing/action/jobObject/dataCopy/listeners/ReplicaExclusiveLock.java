/*
 * Takes and releases one exclusive lock on a replica VM in the lock service, keeping the granted
 * LockResult as its only state. Unlike the host lock it implements no interface, so callers hold
 * the class itself. lock() and unlock() are synchronized on the instance and the lock can be taken
 * again after unlock().
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

/**
 * An exclusive lock on a replica VM, while real-time replication reconfigures it. Created unlocked; lock() takes it and fails with a LockException when
 * another owner holds the item; unlock() gives it back and may be called more than once.
 */
public class ReplicaExclusiveLock {

    /**
     * Shared by every lock built with the three-argument createLock; pass an owner to the other
     * factory to request under a different one.
     */
    private static final LockOwner DEFAULT_OWNER = LockOwner.create("Job run - exclusive replica lock");

    private final LockService lockService;
    private final VirtualMachine replicaVm;
    private final LockingConstants.LOCK_REASON reason;
    private final LockOwner owner;
    private LockResult lockResult;

    private ReplicaExclusiveLock(LockService lockService, VirtualMachine replicaVm, LockingConstants.LOCK_REASON reason, LockOwner owner) {
        this.lockService = lockService;
        this.replicaVm = replicaVm;
        this.reason = reason;
        this.owner = owner;
    }

    public static ReplicaExclusiveLock createLock(LockService lockService, VirtualMachine replicaVm, LockingConstants.LOCK_REASON reason) {
        return new ReplicaExclusiveLock(lockService, replicaVm, reason, DEFAULT_OWNER);
    }

    public static ReplicaExclusiveLock createLock(LockService lockService, VirtualMachine replicaVm, LockingConstants.LOCK_REASON reason, LockOwner owner) {
        return new ReplicaExclusiveLock(lockService, replicaVm, reason, owner);
    }

    public synchronized void lock() throws LockException {
        // Once granted, further lock() calls are no-ops, so no duplicate request reaches the lock
        // service.
        if (lockResult != null && lockResult.granted()) {
            return;
        }
        LockResult result = lockService.lock(LockRequest.exclusive(replicaVm, owner, false, reason));
        if (!result.granted()) {
            // The refused result is released at once and not kept, so the lock stays in its
            // unlocked state and unlock() later does nothing.
            lockService.unlock(result);
            BlockingLockInfo blocking = result.getFirstBlockingLockInfo();
            // The message carries " by " and the owner name only if the first blocking entry
            // exists and has an owner; otherwise it ends at "is locked".
            throw new LockException(replicaVm.getName() + " is locked"
                    + (blocking != null && blocking.getLockOwner() != null ? " by " + blocking.getLockOwner().getName() : ""));
        }
        lockResult = result;
    }

    public synchronized void unlock() {
        // The null check makes a second unlock(), or an unlock() without a granted lock, do
        // nothing.
        if (lockResult != null) {
            lockService.unlock(lockResult);
            lockResult = null;
        }
    }
}
