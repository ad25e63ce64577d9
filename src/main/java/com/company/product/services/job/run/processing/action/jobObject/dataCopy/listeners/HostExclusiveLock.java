/*
 * Wraps one exclusive lock request on an ESXi host in the lock service behind the plugin
 * ExclusiveLock interface. The only state is the granted LockResult kept in lockResult: lock()
 * fills it and unlock() hands it back and clears it. Both methods are synchronized on the
 * instance, so a call to one never interleaves with a call to the other on the same lock.
 */
package com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners;

import com.company.product.api.plugin.misc.lock.ExclusiveLock;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;

/**
 * An exclusive lock on an ESXi host, e.g. the target host of a flash boot whose VMs are registered on it. Created unlocked; lock() takes it and fails with a LockException when
 * another owner holds the item; unlock() gives it back and may be called more than once.
 */
public class HostExclusiveLock implements ExclusiveLock {

    /**
     * Every lock made with the three-argument createLock shares this owner; the four-argument
     * factory lets a caller request under its own owner instead.
     */
    private static final LockOwner DEFAULT_OWNER = LockOwner.create("Job run - exclusive host lock");

    private final LockService lockService;
    private final EsxHost host;
    private final LockingConstants.LOCK_REASON reason;
    private final LockOwner owner;
    private LockResult lockResult;

    private HostExclusiveLock(LockService lockService, EsxHost host, LockingConstants.LOCK_REASON reason, LockOwner owner) {
        this.lockService = lockService;
        this.host = host;
        this.reason = reason;
        this.owner = owner;
    }

    public static HostExclusiveLock createLock(LockService lockService, EsxHost host, LockingConstants.LOCK_REASON reason) {
        return new HostExclusiveLock(lockService, host, reason, DEFAULT_OWNER);
    }

    public static HostExclusiveLock createLock(LockService lockService, EsxHost host, LockingConstants.LOCK_REASON reason, LockOwner owner) {
        return new HostExclusiveLock(lockService, host, reason, owner);
    }

    @Override
    public synchronized void lock() throws LockException {
        // While a grant is held, lock() returns at once, so calling it twice on this instance
        // sends no second request.
        if (lockResult != null && lockResult.granted()) {
            return;
        }
        LockResult result = lockService.lock(LockRequest.exclusive(host, owner, false, reason));
        if (!result.granted()) {
            // A refused result is handed back to the lock service before throwing and is never
            // stored. A later unlock() then has nothing to release, and a later lock() asks again.
            lockService.unlock(result);
            BlockingLockInfo blocking = result.getFirstBlockingLockInfo();
            // The blocker is named only when the service reports one with an owner, e.g. "esx01 is
            // locked by Backup job"; otherwise the message is just "esx01 is locked".
            throw new LockException(host.getName() + " is locked"
                    + (blocking != null && blocking.getLockOwner() != null ? " by " + blocking.getLockOwner().getName() : ""));
        }
        lockResult = result;
    }

    @Override
    public synchronized void unlock() {
        // lockResult is null after construction, after a refused lock and after a previous unlock,
        // so repeated unlock() calls release the grant only once.
        if (lockResult != null) {
            lockService.unlock(lockResult);
            lockResult = null;
        }
    }
}
