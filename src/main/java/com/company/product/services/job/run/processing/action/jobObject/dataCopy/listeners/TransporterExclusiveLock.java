/*
 * Holds an exclusive lock on one transporter host through the lock service, with the granted
 * LockResult as its only state. lock() requests the lock and stores the grant or throws, and
 * unlock() returns the stored grant and forgets it. Both are synchronized on the instance. Like
 * the replica lock it implements no interface, so it is used as a concrete class.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

/**
 * An exclusive lock on a transporter, e.g. a journal service transporter while journal disks are attached or detached. Created unlocked; lock() takes it and fails with a LockException when
 * another owner holds the item; unlock() gives it back and may be called more than once.
 */
public class TransporterExclusiveLock {

    /**
     * This owner applies to each lock made without an explicit owner; all such transporter locks
     * therefore request as the same owner.
     */
    private static final LockOwner DEFAULT_OWNER = LockOwner.create("Job run - exclusive transporter lock");

    private final LockService lockService;
    private final TransporterHost transporter;
    private final LockingConstants.LOCK_REASON reason;
    private final LockOwner owner;
    private LockResult lockResult;

    private TransporterExclusiveLock(LockService lockService, TransporterHost transporter, LockingConstants.LOCK_REASON reason, LockOwner owner) {
        this.lockService = lockService;
        this.transporter = transporter;
        this.reason = reason;
        this.owner = owner;
    }

    public static TransporterExclusiveLock createLock(LockService lockService, TransporterHost transporter, LockingConstants.LOCK_REASON reason) {
        return new TransporterExclusiveLock(lockService, transporter, reason, DEFAULT_OWNER);
    }

    public static TransporterExclusiveLock createLock(LockService lockService, TransporterHost transporter, LockingConstants.LOCK_REASON reason, LockOwner owner) {
        return new TransporterExclusiveLock(lockService, transporter, reason, owner);
    }

    public synchronized void lock() throws LockException {
        // Repeating lock() while the grant is held neither asks the lock service again nor changes
        // the stored result.
        if (lockResult != null && lockResult.granted()) {
            return;
        }
        LockResult result = lockService.lock(LockRequest.exclusive(transporter, owner, false, reason));
        if (!result.granted()) {
            // Even a refused result is passed to unlock before the exception, and lockResult stays
            // null, so the instance can simply try lock() again later.
            lockService.unlock(result);
            BlockingLockInfo blocking = result.getFirstBlockingLockInfo();
            // The name of the first blocking owner is appended only when both the blocking entry
            // and its owner are present, e.g. "tp01 is locked by Restore job".
            throw new LockException(transporter.getName() + " is locked"
                    + (blocking != null && blocking.getLockOwner() != null ? " by " + blocking.getLockOwner().getName() : ""));
        }
        lockResult = result;
    }

    public synchronized void unlock() {
        if (lockResult != null) {
            // Clearing the field after release is what lets unlock() be called again safely as a
            // no-op and lets lock() request anew.
            lockService.unlock(lockResult);
            lockResult = null;
        }
    }
}
