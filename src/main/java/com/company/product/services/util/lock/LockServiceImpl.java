/*
 * Keeps in-memory shared and exclusive locks on (type, id) pairs, with a separate set of lock maps
 * for each tenant, all guarded by one monitor. Each lock call runs a compatibility check
 * (canLockShared or canLockExclusive), then doLocking, which records a LockMetadata and indexes it
 * by the uuid of its LockResult; a rejected check is retried on a sleep loop. Unlocking and expiry
 * both go through deleteLock, and the uuid index entry is dropped only when deleteLock reports the
 * lock really gone. When the master tenant is enabled, two periodic tasks start: one removes
 * expired locks and one logs a size-capped dump of every tenant's locks.
 */
package com.company.product.services.util.lock;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.lock.event.ObjectLockedEvent;
import com.company.product.services.util.lock.event.ObjectUnlockedEvent;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockMetadata;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Simple lock service without sanitary auto-releasing locks by inactive threads!
 */
@Service
public class LockServiceImpl implements LockService, TenantLifecycleAware {

    /**
     * Registered in tenantEnable as the custom alerter for lock and unlock events; every log and
     * event call in this class goes through it.
     */
    @Autowired
    @Qualifier("AlerterLocking")
    private Alerter alerter; // use our own alerter

    @Autowired
    private EventService eventService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Single monitor guarding the maps of every tenant. Intrinsic locks are reentrant, so public
     * methods that call each other while holding it do not deadlock.
     */
    private final Object LOCK = new Object();

    /**
     * Gives each tenant its own LockHolder; initialValue supplies an empty holder the first time a
     * tenant's value is read.
     */
    private TenantLocal<LockHolder> locks = new TenantLocal<LockHolder>() {
        @Override
        protected LockHolder initialValue() {
            return new LockHolder();
        }
    };

    /**
     * A lock's metadata is stored twice: in exclusiveLocks or sharedLocks for conflict checks, and
     * in uuidToLock for unlock, refresh and expiry by uuid. Both entries have to be added and
     * removed together.
     */
    private class LockHolder {
        /**
         * type -> id -> the one exclusive lock on that object. A repeated exclusive lock reuses
         * this entry and raises its reference count instead of adding a new one.
         */
        private final Map<HasTypeId, Map<Long, LockMetadata>> exclusiveLocks = new HashMap<>(20);
        /**
         * type -> id -> every shared lock on that object; each shared request adds its own
         * metadata. An id key is dropped in deleteLock once its set is empty, so containsKey means
         * at least one reader holds it.
         */
        private final Map<HasTypeId, Map<Long, Set<LockMetadata>>> sharedLocks = new HashMap<>(20);
        /**
         * uuid of the LockResult -> metadata, covering both lock kinds; the expiry task walks this
         * map.
         */
        private final Map<String, LockMetadata> uuidToLock = new HashMap<>(20);
    }    

    @Override
    public void tenantEnable(final TenantLifecycleRequest request) throws Exception {
        // The tasks are queued only for the master tenant, and each run covers all tenants through
        // eachTenantNoException, so other tenants start no tasks of their own.
        if (request.isMasterTenant()) {
            // set special alerter with event alerting enabled
            eventService.setCustomAlerterFor(alerter, new Class[]{ObjectLockedEvent.class, ObjectUnlockedEvent.class});

            // task to kill expired locks
            String expireTaskName = Lang.get("services.locking.task.kill");
            // Runs every 5 seconds under a fresh random uuid; the localized name is also the key
            // passed to queueUnique.
            Schedule expireTaskSchedule = Schedule
                    .createPeriodical(UUID.randomUUID(), expireTaskName, ScheduleConstants.EveryType.SECOND, 5, null)
                    .beSilent();
            // The expiry task runs as the master system account.
            taskExecutorService.queueUnique(expireTaskName, BasicAccountInfo.createMasterSystem(), expireTaskSchedule, (TaskClosure) factory -> runKillExpired());

            // task to report current statistics
            String reportTaskName = Lang.get("services.locking.task.report");
            // Statistics dump every 5 minutes.
            Schedule reportTaskSchedule = Schedule
                    .createPeriodical(UUID.randomUUID(), reportTaskName, ScheduleConstants.EveryType.MINUTE, 5, null)
                    .beSilent();
            taskExecutorService.queueUnique(reportTaskName, BasicAccountInfo.createMasterSystem(), reportTaskSchedule, (TaskClosure) factory -> runPeriodicStatisticsDump());
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        // Disabling a tenant drops all of its locks at once, without events or unlock logging.
        removeAllTenantData(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        removeAllTenantData(request.getTid());
    }

    private void removeAllTenantData(final String tid) {
        synchronized (LOCK) {
            // Done under LOCK so no lock or unlock call can be working on this tenant's holder
            // while it is removed.
            locks.remove(tid);
        }
    }

    @Override
    public boolean isLocked(final HasTypeId type, final Long checkedId) {
        synchronized (LOCK) {
            // True if any shared or exclusive lock exists, whatever thread or owner holds it.
            return (isLockedShared(type, checkedId) || isLockedExclusive(type, checkedId));
        }
    }

    @Override
    public List<? extends Identifiable> isLocked(final List<? extends Identifiable> sourceList) {
        synchronized (LOCK) {
            // Filters through isLocked(Identifiable). The whole list is checked under one hold of
            // LOCK, so the result is one consistent view.
            return sourceList.stream().filter(this::isLocked).collect(Collectors.toList());
        }
    }

    @Override
    public boolean isLocked(Identifiable object) {
        synchronized (LOCK) {
            return (isLockedShared(object) || isLockedExclusive(object));
        }
    }

    @Override
    public boolean isLockedShared(final HasTypeId type, final Long checkedId) {
        synchronized (LOCK) {
            // No map for the type means the type has never been locked shared.
            Map<Long, Set<LockMetadata>> readerLocks = locks.get().sharedLocks.get(type);
            return (readerLocks != null && readerLocks.containsKey(checkedId));
        }
    }

    @Override
    public boolean isLockedShared(Identifiable object) {
        // Resolves the inventory type from the instance, then uses the (type, id) overload, which
        // takes LOCK itself.
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);
        return isLockedShared(typeInfo.getType(), object.getId());
    }

    @Override
    public boolean isLockedExclusive(final HasTypeId type, final Long checkedId) {
        synchronized (LOCK) {
            Map<Long, LockMetadata> writerLocks = locks.get().exclusiveLocks.get(type);
            return (writerLocks != null && writerLocks.containsKey(checkedId));
        }
    }

    @Override
    public boolean isLockedExclusive(Identifiable object) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);
        return isLockedExclusive(typeInfo.getType(), object.getId());
    }

    /**
     * Check if object is locked. If locked - find who and why locked it!
     *
     * @param type
     * @param id
     * @return
     */
    @Override
    public LockedStatus getLockedStatus(final HasTypeId type, final Long id) {
        synchronized (LOCK) {
            // Both checks and the reads below happen under the same LOCK hold, so the maps cannot
            // change between the check and the get calls.
            boolean isLockShared = isLockedShared(type, id);
            boolean isLockExclusive = isLockedExclusive(type, id);

            Set<LockingConstants.LOCK_REASON> lockReasons = null;
            Set<LockOwner> lockOwners = null;
            // An exclusive lock wins in the report. If the same thread also holds shared locks on
            // the object, only the exclusive lock's reason and owner are returned.
            if (isLockExclusive) {
                LockResult lockResult = locks.get().exclusiveLocks.get(type).get(id).getLockResult();
                lockReasons = Collections.singleton(lockResult.getLockReason());
                lockOwners = Collections.singleton(lockResult.getOwner());
            } else if (isLockShared) {
                Set<LockMetadata> lockMetadataSet = locks.get().sharedLocks.get(type).get(id);
                lockReasons = lockMetadataSet.stream().map(item -> item.getLockResult().getLockReason()).collect(Collectors.toSet());
                lockOwners = lockMetadataSet.stream().map(item -> item.getLockResult().getOwner()).collect(Collectors.toSet());
            }

            // For an unlocked object both sets come back empty, not null.
            return new LockedStatus(
                    isLockShared, isLockExclusive,
                    ObjectUtils.firstNonNull(lockReasons, Collections.emptySet()),
                    ObjectUtils.firstNonNull(lockOwners, Collections.emptySet()));
        }
    }

    @Override
    public LockedStatus getLockedStatus(final Identifiable object) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);
        return getLockedStatus(typeInfo.getType(), object.getId());
    }

    /**
     * Lock object (shared or exclusive with exclusive as default)
     * 
     * @param request
     * @return
     */
    @Override
    public LockResult lock(final LockRequest request) {
        // Every LockRequest field is passed through, including its retry policy, thread binding
        // and silent flag.
        return lockSingle(request.getType(), request.getLockType(), request.getId(), request.getOwner(), request.getExpires(),
                request.getRetryPolicy(), request.isBindToThread(), request.getLockReason(), request.isSilent());
    }

    /**
     * Lock atomically all objects (or fail)
     *
     * @param request
     * @param policy
     * @return
     */
    @Override
    public LockContainer lock(final List<LockRequest> request, @N LockRetryPolicy policy) {
        // With no policy given, the first request's policy governs the whole batch. With an empty
        // list the policy stays null, and lockMultiple returns an empty container after a single
        // pass.
        if (policy == null && !request.isEmpty()) {
            policy = request.getFirst().getRetryPolicy(); // take first obj retry policy
        }
        return lockMultiple(request, policy);
    }

    /**
     * Default exclusive lock bound to current thread
     *
     * @param type
     * @param id
     * @param owner
     * @param lockReason Debug purpose info for locking reason
     * @return
     */
    @Override
    public LockResult lock(HasTypeId type, Long id, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
        // Exclusive, thread-bound, no expiry, default retry policy (3 retries, 2000 ms apart), not
        // silent.
        return lockSingle(type, LOCK_TYPE.EXCLUSIVE, id, owner, null, null, true, lockReason, false);
    }

    /**
     * Lock all within one transaction (thread binding, default retry policy, exclusive)
     *
     * @param type
     * @param idList
     * @param owner
     * @param lockReason
     * @return
     */
    @Override
    public LockContainer lock(HasTypeId type, Collection<Long> idList, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
        // Builds one exclusive request per id, so the whole collection is locked all-or-nothing by
        // lockMultiple under the default retry policy.
        List<LockRequest> requests = new ArrayList<>(idList.size());
        for (Long id : idList) {
            requests.add(LockRequest.exclusive(type, id, owner, true, lockReason));
        }
        return lockMultiple(requests, null);
    }

    /**
     * Advanced general lock
     *
     * @param type
     * @param id
     * @param lockType
     * @param owner
     * @param lockReason
     * @param expires
     * @return 
     */
    @Override
    public LockResult lock(HasTypeId type, Long id, LockService.LOCK_TYPE lockType, LockOwner owner, LockingConstants.LOCK_REASON lockReason, @N Long expires) {
        // Thread-bound with the default retry policy; expires may be null for a lock that never
        // expires.
        return lockSingle(type, lockType, id, owner, expires, null, true, lockReason, false);
    }

    /**
     * Locking object
     *
     * @param object
     * @param lockType
     * @param owner
     * @param lockReason
     * @param expires
     * @return
     */
    @Override
    public LockResult lock(Identifiable object, LockService.LOCK_TYPE lockType, LockOwner owner, LockingConstants.LOCK_REASON lockReason, @N Long expires) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);
        // Same as the (type, id) form, with the type taken from the instance.
        return lockSingle(typeInfo.getType(), lockType, object.getId(), owner, expires, null, true, lockReason, false);
    }

    /**
     * Exclusive lock of object
     * 
     * @param object
     * @param owner
     * @param lockReason
     * @return
     */
    @Override
    public LockResult lock(Identifiable object, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);
        // Exclusive, thread-bound, never expiring, default retries.
        return lockSingle(typeInfo.getType(), LockService.LOCK_TYPE.EXCLUSIVE, object.getId(), owner, null, null, true, lockReason, false);
    }

    /**
     * Check if shared lock is available.
     *
     * @param type
     * @param id
     * @param willBindToThread
     * @return null if can lock else existing blocking lock
     */
    private LockMetadata canLockShared(HasTypeId type, Long id, boolean willBindToThread) {
        synchronized (LOCK) {
            // Only a thread-bound request records the thread id; an unbound request can never
            // count as the same thread.
            Long tid = willBindToThread ? Thread.currentThread().getId() : null;
            Map<Long, LockMetadata> exclusiveLocks = locks.get().exclusiveLocks.get(type);

            // Only an exclusive lock can block a shared one. It does not block if this request is
            // thread-bound and the exclusive lock belongs to the current thread, so a thread can
            // take shared locks on what it already holds exclusively. Existing shared locks never
            // block.
            if (exclusiveLocks != null && exclusiveLocks.containsKey(id)
                    && (!willBindToThread || !exclusiveLocks.get(id).isSameThread(tid))) {
                // locked by another thread
                return exclusiveLocks.get(id);
            } else {
                // no problem!
                return null;
            }
        }
    }

    /**
     * Check if exclusive lock is available.
     *
     * @param type
     * @param id
     * @param willBindToThread
     * @return null if can lock else existing blocking lock
     */
    private LockMetadata canLockExclusive(HasTypeId type, Long id, boolean willBindToThread) {
        synchronized (LOCK) {
            Long tid = willBindToThread ? Thread.currentThread().getId() : null;
            // Both maps are needed because an exclusive request conflicts with writers and readers
            // alike.
            Map<Long, LockMetadata> exclusiveLocks = locks.get().exclusiveLocks.get(type);
            Map<Long, Set<LockMetadata>> sharedLocks = locks.get().sharedLocks.get(type);

            // Same writer test as canLockShared: a thread-bound request passes an exclusive lock
            // held by its own thread, which doLocking then counts as a recursive lock.
            if (exclusiveLocks != null && exclusiveLocks.containsKey(id)
                    && (!willBindToThread || !exclusiveLocks.get(id).isSameThread(tid))) {
                // locked by another thread
                return exclusiveLocks.get(id);
            } else if (sharedLocks != null && sharedLocks.containsKey(id)) {
                // locked by another thread!

                if (!willBindToThread) {
                    // An unbound request is blocked by any reader. The set is never empty here,
                    // because deleteLock removes empty sets.
                    return sharedLocks.get(id).iterator().next(); // return any
                } else {
                    // A bound request is blocked by the first reader from another thread or with
                    // no bound thread. Shared locks held only by the current thread let it go
                    // exclusive.
                    for (LockMetadata lm : sharedLocks.get(id)) {
                        if (!lm.isSameThread(tid)) {
                            return lm;
                        }
                    }

                    // Example: a thread holding two shared locks on id 7 can lock 7 exclusively,
                    // while one shared lock from any other thread blocks it.
                    return null; // all shared locks are from current thread
                }
            } else {
                return null; // no locks
            }
        }
    }

    /**
     * Lock with retries
     *
     * @param type
     * @param lockType
     * @param id
     * @param owner
     * @param expires
     * @param policy
     * @param lockReason
     * @return result and fail description
     */
    private LockResult lockSingle(HasTypeId type, LockService.LOCK_TYPE lockType, Long id, LockOwner owner, @N Long expires, @N LockRetryPolicy policy, boolean bindToThread, @N LockingConstants.LOCK_REASON lockReason, boolean silent) {
        // Without a policy: 3 retries, 2000 ms apart. Negative policy values are clamped to 0.
        // With retry 3 the loop makes at most 4 attempts and 3 sleeps, about 6 s by default; with
        // retry 0 it makes one attempt and no sleep.
        int retry = policy == null ? 3 : Math.max(policy.getCount(), 0);
        int delay = policy == null ? 2000 : Math.max(policy.getDelay(), 0);
        int tried = 0;
        // Optional hook polled after each failed attempt and in the loop condition to give up
        // early.
        StopListener stopListener = policy == null ? null : policy.getStopListener();

        LockMetadata firstBlockingLock = null;

        // Each attempt takes LOCK afresh and releases it before sleeping, so other threads can
        // unlock in between.
        do {
            synchronized (LOCK) {
                // The check and the insert happen in one synchronized block, so no other thread
                // can take a conflicting lock between them.
                firstBlockingLock = LockService.LOCK_TYPE.SHARED.equals(lockType)
                        ? canLockShared(type, id, bindToThread) : canLockExclusive(type, id, bindToThread);

                // With no blocker, doLocking rejects only when id is null; that rejection still
                // goes through the retry and sleep path below.
                if (firstBlockingLock == null) {
                    // ok to lock
                    LockResult result = doLocking(type, lockType, id, owner, expires, bindToThread, lockReason, silent);
                    // Grants return at once; they include a recursive exclusive lock, which
                    // returns the existing LockResult.
                    if (result.granted()) {
                        return result;
                    }
                }
            }

            // better support for stop in long-term lock acquire operations!
            if (++tried > retry || stopListener != null && stopListener.isStopped()) {
                // tried is counted before comparing, so retry is the number of retries after the
                // first attempt.
                break;
            }
            // Thread.interrupted in the loop condition ends the loop if the thread was interrupted
            // during or before the sleep, and it clears the interrupt status.
            Utils.sleepPeacefully(delay);
            // check interruption flag!
        } while (!Thread.interrupted() && (stopListener == null || !stopListener.isStopped()));

        // Only the last blocker seen goes into the rejection; it is null if the last failure came
        // from a null id.
        LockResult lockResult = firstBlockingLock == null ? null : firstBlockingLock.getLockResult();
        BlockingLockInfo firstBlockingLockInfo = lockResult != null
                ? new BlockingLockInfo(lockResult.getOwner(), lockResult.getLockReason()) : null;

        // Rejections carry the request's own details plus the blocker's owner and reason for the
        // caller to report.
        return LockResult.rejectLock(type, id, lockType, owner, lockReason, firstBlockingLockInfo);
    }

    /**
     * Lock all within one transaction (or rollback) with retries
     *
     * @param requests
     * @param policy optional - if null - default retry policy
     * @return
     */
    private LockContainer lockMultiple(List<LockRequest> requests, @N LockRetryPolicy policy) {
        // Same retry defaults and counting as lockSingle: 4 attempts at most with no policy.
        int retry = policy == null ? 3 : Math.max(policy.getCount(), 0);
        int delay = policy == null ? 2000 : Math.max(policy.getDelay(), 0);
        int tried = 0;
        StopListener stopListener = policy == null ? null : policy.getStopListener();

        LockMetadata firstBlockingLock = null;

        do {
            synchronized (LOCK) {
                // Phase one checks every request before any lock is taken, so a known conflict
                // costs no insert and no rollback.
                boolean exists = false;
                firstBlockingLock = null;
                for (LockRequest request : requests) {
                    // Each request uses its own lock type and thread binding; only the retry
                    // policy is shared by the batch.
                    firstBlockingLock = LockService.LOCK_TYPE.SHARED.equals(request.getLockType())
                            ? canLockShared(request.getType(), request.getId(), request.isBindToThread())
                            : canLockExclusive(request.getType(), request.getId(), request.isBindToThread());

                    if (firstBlockingLock != null) {
                        // unable to lock all
                        exists = true;
                        break;                        
                    }
                }

                // Phase two inserts in list order. It runs in the same LOCK hold as the check, so
                // the check stays valid.
                if (!exists) {
                    // ok to lock
                    List<LockResult> locks = new ArrayList<>(requests.size());

                    // Inside this block, locks is the local list of granted results, not the
                    // tenant field.
                    boolean lockedAll = true;

                    for (LockRequest request : requests) {
                        // Each request's expiry is passed on, so runKillExpired can remove
                        // expired batch locks.
                        LockResult result = doLocking(request.getType(),
                                request.getLockType(), request.getId(), request.getOwner(), request.getExpires(), request.isBindToThread(), request.getLockReason(), request.isSilent());
                        if (!result.granted()) {
                            // unable to lock
                            unlock(locks);
                            // Granted locks were already released by unlock(locks) before leaving
                            // the loop, so a partial batch never stays held; a null id is the case
                            // that gets here.
                            lockedAll = false;
                            break;
                        }

                        locks.add(result);
                    }

                    if (lockedAll) {
                        // A success returns every LockResult in request order and no blocker.
                        return new LockContainer(locks, null);
                    }
                }
            }

            // better support for stop in long-term lock acquire operations!
            if (++tried > retry || stopListener != null && stopListener.isStopped()) {
                break;
            }
            Utils.sleepPeacefully(delay);
            // check interruption flag!
        } while (!Thread.interrupted() && (stopListener == null || !stopListener.isStopped()));

        // Failure returns an empty lock list plus the owner and reason of the first conflict seen
        // in the last attempt.
        BlockingLockInfo blockingLockInfo = null;
        if (firstBlockingLock != null) {
            blockingLockInfo = new BlockingLockInfo(firstBlockingLock.getLockResult().getOwner(), firstBlockingLock.getLockResult().getLockReason());
        }

        return new LockContainer(Collections.emptyList(), blockingLockInfo);
    }

    /**
     * Try to lock
     *
     * @param type
     * @param lockType
     * @param id
     * @param owner
     * @param expires
     * @param bindToThread
     * @param lockReason
     * @return
     */
    private LockResult doLocking(HasTypeId type, LOCK_TYPE lockType, Long id, LockOwner owner, @N Long expires, boolean bindToThread, LockingConstants.LOCK_REASON lockReason, boolean silent) {

        // A silent request skips the start and finish log lines and the lock event, and its
        // metadata keeps the flag so deleteLock stays quiet too.
        if (!silent) {
            logInfo("services.locking.start",
                    String.valueOf(lockType), String.valueOf(type), String.valueOf(id), String.valueOf(owner),
                    String.valueOf(expires), String.valueOf(bindToThread), String.valueOf(lockReason));
        }

        // A null id is always rejected, with no blocker info and no map changes.
        if (id == null) {
            LockResult result = LockResult.rejectLock(type, id, lockType, owner, lockReason, null);
            if (!silent) {
                logInfo("services.locking.finish", String.valueOf(result));
            }
            return result;
        }

        boolean isRecursive = false;
        LockMetadata lm = null;
        if (LockService.LOCK_TYPE.EXCLUSIVE.equals(lockType)) {
            // exclusive lock

            if (!locks.get().exclusiveLocks.containsKey(type)) {
                // Creates the per-type id map on first use.
                locks.get().exclusiveLocks.put(type, new HashMap(5));
            }

            // An existing entry here means the caller already passed canLockExclusive, which
            // happens only for a thread-bound request from the thread that owns the lock.
            lm = locks.get().exclusiveLocks.get(type).get(id);
            // A fresh exclusive lock gets a new LockResult and uuid, the expiry and, when bound,
            // the current thread id, and is stored in both maps.
            if (lm == null) {
                LockResult lr = LockResult.acceptLock(type, lockType, id, owner, lockReason);

                lm = new LockMetadata(lr, expires,
                        bindToThread ? Thread.currentThread().getId() : null, silent);

                locks.get().exclusiveLocks.get(type).put(id, lm);
                locks.get().uuidToLock.put(lr.getUuid(), lm);
            } else {
                // Recursive case: the reference count goes up and the existing LockResult (same
                // uuid) is returned. This call's owner, reason and expiry are not applied to it.
                lm.incRefCount();
                isRecursive = true;

                if (!silent) {
                    logInfo("services.locking.inc.ref",
                        lm.getRefCount(), owner == null
                        ? Lang.get("common.na") : owner.getName(), lm.toString());
                }
            }
        } else {
            // shared lock
            Map<Long, Set<LockMetadata>> readersMap = locks.get().sharedLocks.get(type);

            // Creates the per-type and per-id containers for shared locks on first use.
            if (readersMap == null) {
                locks.get().sharedLocks.put(type, readersMap = new HashMap(5));
            }

            if (!readersMap.containsKey(id)) {
                readersMap.put(id, new HashSet(5));
            }

            // Every shared request gets its own LockResult and uuid, even from the same thread, so
            // each must be unlocked separately.
            LockResult lr = LockResult.acceptLock(type, lockType, id, owner, lockReason);

            lm = new LockMetadata(lr, expires,
                    bindToThread ? Thread.currentThread().getId() : null, silent);

            // The set stores metadata objects, so repeated shared locks add separate entries.
            readersMap.get(id).add(lm);
            locks.get().uuidToLock.put(lr.getUuid(), lm);
        }

        // Event failures are caught and logged so a failing listener never undoes a lock that is
        // already recorded.
        if (!silent) {
            try {
                alerter.eventInfo(EventConstants.SOURCE.LOCK_SERVICE, new ObjectLockedEvent(lm, owner, isRecursive));
            } catch (Throwable t) {
                alerter.error(t);
            }

            logInfo("services.locking.finish", String.valueOf(lm));
        }

        // Returns the stored LockResult, whose uuid is the key for unlock and refresh.
        return lm.getLockResult();
    }

    /**
     * Background task
     */
    private void runKillExpired() {
        // Time is taken once per run, so every tenant is checked against the same instant.
        DateTime now = DatetimeUtils.getCurrentDatetime();

        synchronized (LOCK) {
            // Iterates each tenant with LOCK held for the whole pass; locks.get() inside the
            // closure gives the tenant currently being visited.
            locks.eachTenantNoException(new RunAsClosure() {

                @Override
                public <T> T execute() throws Exception {
                    LockHolder lockHolder = locks.get();
                    Map<String, LockMetadata> uuidToLock = lockHolder.uuidToLock;

                    Iterator<String> iterator = uuidToLock.keySet().iterator();

                    while (iterator.hasNext()) {
                        String lockUuid = iterator.next();

                        // Each uuid is looked up in the same map, so the metadata is the current
                        // entry for that uuid.
                        LockMetadata lm = uuidToLock.get(lockUuid); // fresh obj

                        // Locks with no expiry are never removed here.
                        if (lm.getExpires() != null && now.isAfter(lm.getExpires())) {
                            LockResult lockResult = lm.getLockResult();
                            logWarn("services.locking.expired", lockResult.getType(), lockResult.getId());

                            // deleteLock lowers the reference count once per call, so an expired
                            // recursive exclusive lock may lose one reference per run and keep its
                            // uuid entry until it is really destroyed.
                            if (deleteLock(lm)) {
                                // remove via iterator to avoid concurrent modification exception
                                iterator.remove();
                            }
                        }
                    }

                    return null;
                }
            });
        }
    }

    /**
     * Soft cap of 262144 characters: it is checked only after each section is appended, so the
     * dump can go past it by up to one section.
     */
    private static final long MAX_STATISTICS_LOG_SIZE = 256 * 1024;

    /**
     * Background task - for monitoring and simple debug
     */
    private void runPeriodicStatisticsDump() {
        // One-element array so the anonymous closure can append to a string shared across tenants.
        final String[] dump = new String[]{""};

        synchronized (LOCK) {
            locks.eachTenantNoException(new RunAsClosure() {

                @Override
                public <T> T execute() throws Exception {
                    LockHolder lockHolder = locks.get();

                    // Tenants without locks are skipped; once the cap is reached, every later
                    // tenant is skipped too.
                    if (lockHolder.uuidToLock.isEmpty() || dump[0].length() >= MAX_STATISTICS_LOG_SIZE) {
                        return null; // nothing to dump
                    }

                    // Each tenant block starts with its identifier and lock count, followed by its
                    // uuid, exclusive and shared maps in turn.
                    String tid = MultitenancyInfoService.getTenantIdentifier();
                    dump[0] += Lang.get("services.locking.dump.line", tid, lockHolder.uuidToLock.size()) + "\r\n";
                    dump[0] += Lang.get("services.locking.dump.line.uuid") + "\r\n"
                            + new SerializationUtils.PrettyPrintingMap(lockHolder.uuidToLock) + "\r\n";

                    // After each section the size is checked again; going over appends the closing
                    // marker line and ends this tenant.
                    if (dump[0].length() >= MAX_STATISTICS_LOG_SIZE) {
                        dump[0] += Lang.get("services.locking.dump.line.last");
                        return null;
                    }

                    // The exclusive map is grouped by type and id.
                    dump[0] += Lang.get("services.locking.dump.line.exclusive") + "\r\n"
                            + new SerializationUtils.PrettyPrintingMap(lockHolder.exclusiveLocks) + "\r\n";

                    if (dump[0].length() >= MAX_STATISTICS_LOG_SIZE) {
                        dump[0] += Lang.get("services.locking.dump.line.last");
                        return null;
                    }

                    dump[0] += Lang.get("services.locking.dump.line.shared") + "\r\n"
                            + new SerializationUtils.PrettyPrintingMap(lockHolder.sharedLocks) + "\r\n";

                    if (dump[0].length() >= MAX_STATISTICS_LOG_SIZE) {
                        dump[0] += Lang.get("services.locking.dump.line.last");
                    }

                    return null;
                }
            });
        }

        // Logged once, as a single message, after LOCK is released, and only if some tenant held
        // locks.
        if (!dump[0].isEmpty()) {
            // log whole dump as one!
            alerter.info(Lang.get("services.locking.dump") + dump[0]);
        }
    }

    /**
     *
     * @param uuid
     * @param type
     * @param id
     * @param lockType
     * @param owner
     * @param lockReason
     * @param expires
     * @param policy
     * @return
     */
    @Override
    public LockResult refresh(String uuid, HasTypeId type, Long id,
            LockService.LOCK_TYPE lockType, LockOwner owner, LockingConstants.LOCK_REASON lockReason,
            @N Long expires, @N LockRetryPolicy policy) {
        synchronized (LOCK) {
            // Found by uuid alone; the type, id, owner and other parameters play no part in the
            // lookup.
            LockMetadata lm = uuid != null ? locks.get().uuidToLock.get(uuid) : null;
            if (lm != null) {
                // The change to the metadata happens under LOCK, so it cannot race the expiry
                // task.
                lm.refresh();

                LockResult lockResult = lm.getLockResult();
                logInfo("services.locking.refresh", lockResult.getType(), lockResult.getId());

                return lockResult;
            }

            // Returns null when the uuid is null or no longer known, for example after expiry
            // removed it.
            return null;
        }
    }

    @Override
    public LockResult replaceTimedLock(@N String uuid, HasTypeId type, Long id,
            LockService.LOCK_TYPE lockType, LockOwner owner, LockingConstants.LOCK_REASON lockReason) {

        synchronized (LOCK) {
            LockMetadata lockMetadata = uuid != null ? locks.get().uuidToLock.get(uuid) : null;
            if (lockMetadata != null) {
                // An existing lock is kept as it is and converted through convertToSolid, and its
                // LockResult, with the same uuid, is returned.
                return lockMetadata.convertToSolid().getLockResult();
            } // else - force to lock object
            // Otherwise a new never-expiring, thread-bound lock is taken with the default retry
            // policy, all while LOCK is held.
            return lock(type, id, lockType, owner, lockReason, null);
        }
    }

    /**
     * Commit lock
     *
     * @param lock
     */
    @Override
    public void unlock(final LockResult lock) {
        // A null LockResult is ignored; otherwise unlocking is by uuid only.
        if (lock != null) {
            unlock(lock.getUuid());
        }
    }

    @Override
    public void unlock(final LockContainer lockContainer) {
        if (lockContainer != null) {
            unlock(lockContainer.getLocks());
        }
    }

    /**
     * Commit all locks
     *
     * @param lockList
     */
    @Override
    public void unlock(Collection<LockResult> lockList) {
        if (lockList == null || lockList.isEmpty()) {
            return;
        }

        synchronized (LOCK) {
            // Each element goes through unlock(LockResult) in turn under one hold of LOCK, so the
            // batch is released as a unit.
            lockList.forEach(this::unlock);
        }
    }

    /**
     * Commit all by uuid
     *
     * @param lockUuidList
     */
    @Override
    public void unlockByUuid(Collection<String> lockUuidList) {
        if (lockUuidList == null || lockUuidList.isEmpty()) {
            return;
        }

        synchronized (LOCK) {
            // Unlocks each uuid in turn; null or empty uuids are skipped by unlock(String).
            lockUuidList.forEach(this::unlock);
        }
    }

    /**
     * Commit lock
     *
     * @param uuid
     */
    @Override
    public void unlock(final String uuid) {
        // Null or empty uuids are ignored without taking LOCK.
        if (uuid == null || uuid.isEmpty()) {
            return;
        }

        synchronized (LOCK) {
            LockMetadata lm = locks.get().uuidToLock.get(uuid);
            if (lm != null) {
                // For a recursive exclusive lock, each unlock removes one reference, and the uuid
                // stays mapped until the last one.
                if (deleteLock(lm)) { // delete only if can delete
                    locks.get().uuidToLock.remove(uuid);
                }
            }
        }
    }

    @Override
    public boolean isLocked(String uuid, HasTypeId type, Long id) {
        if (uuid == null || uuid.isEmpty()) {
            return false;
        }

        synchronized (LOCK) {
            // Returns true only if the uuid maps to a live lock on the same id, with the type
            // compared by reference.
            LockMetadata lm = uuid != null ? locks.get().uuidToLock.get(uuid) : null;

            if (lm != null) {
                LockResult lockResult = lm.getLockResult();
                // getId is called on the stored result, so a null id argument returns false rather
                // than failing.
                return lockResult.getId().equals(id) && lockResult.getType() == type;
            } else {
                return false;
            }
        }
    }

    /**
     *
     * @param lm
     * @return true if lock is really deleted
     */
    private boolean deleteLock(LockMetadata lm) {
        // Callers hold LOCK; this method does not synchronize itself.
        if (!lm.isSilent()) {
            logInfo("services.locking.delete.start", String.valueOf(lm));
        }

        final LockResult lockResult = lm.getLockResult();
        boolean wasDeleted = false;

        // The count is lowered for both kinds, but only the exclusive branch looks at it.
        lm.decRefCount();

        // The exclusive branch reads the per-type map with no null check, so it relies on the
        // entry created in doLocking.
        if (lockResult.isWriterLock()) {
            // Removed from exclusiveLocks only when canBeDestroyed allows it; otherwise it logs
            // the lowered count and reports false, so the uuid stays mapped.
            if (lm.canBeDestroyed()) {
                locks.get().exclusiveLocks.get(lockResult.getType()).remove(lockResult.getId());
                wasDeleted = true;
            } else {
                if (!lm.isSilent()) {
                    logInfo("services.locking.dec.ref", lm.getRefCount(), lm.toString());
                }
            }
        } else {
            // The shared branch ignores the reference count: removing the metadata from its set is
            // what deletes it.
            Map<Long, Set<LockMetadata>> ssMap = locks.get().sharedLocks.get(lockResult.getType());

            Set<LockMetadata> lmMap = ssMap.get(lockResult.getId());

            // Removes the object itself, matched through the set's equality check.
            if (lmMap.remove(lm)) {
                wasDeleted = true;
            }

            // An empty reader set is dropped so that containsKey in the shared checks means a live
            // reader.
            if (lmMap.isEmpty()) {
                ssMap.remove(lockResult.getId());
            }
        }

        // The unlock event is sent even when only a reference was dropped, with wasDeleted telling
        // the two cases apart.
        if (!lm.isSilent()) {
            try {
                alerter.eventInfo(EventConstants.SOURCE.LOCK_SERVICE, new ObjectUnlockedEvent(lm, wasDeleted));
            } catch (Throwable t) {
                alerter.error(t);
            }

            logInfo("services.locking.delete.finish", wasDeleted, String.valueOf(lm));
        }

        // Callers use this result to decide whether to drop the uuid index entry.
        return wasDeleted;
    }

    private void logInfo(String pattern, Object... arguments) {
        // Logging failures are caught and sent to alerter.error, so a logging problem never breaks
        // a lock or unlock.
        try {
            // use our own alerter!
            alerter.l7info(pattern, arguments);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Same guard as logInfo, at warning level, used for expired locks.
     */
    private void logWarn(String pattern, Object... arguments) {
        try {
            // use our own alerter!
            alerter.l7warn(pattern, arguments);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
    
    /**
     * Get active lock result of Identifiable object
     * @param object
     * @return 
     */
    @Override
    public LockResult getLockedResult(final Identifiable object) {
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromInstance(object);
        return getLockedResult(typeInfo.getType(), object.getId());
    }

    /**
     * Get active lock result
     * @param type
     * @param id
     * @return
     */
    @Override
    public LockResult getLockedResult(final HasTypeId type, final Long id) {
        synchronized (LOCK) {
            boolean isLockShared = isLockedShared(type, id);
            boolean isLockExclusive = isLockedExclusive(type, id);

            LockResult lockResult = null;
            // The exclusive lock is returned in preference to any shared locks on the same object.
            if (isLockExclusive) {
                lockResult = locks.get().exclusiveLocks.get(type).get(id).getLockResult();
            } else if (isLockShared) {
                Set<LockMetadata> lockMetadataSet = locks.get().sharedLocks.get(type).get(id);
                // For shared locks the first one the HashSet yields is returned, and that order is
                // not defined, so with several readers any of them may come back.
                lockResult = lockMetadataSet.stream()
                        .map(LockMetadata::getLockResult)
                        .findFirst()
                        .orElse(null);
            }
            
            // Returns null when the object is not locked.
            return lockResult;
        }        
    }
}
