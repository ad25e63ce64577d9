/*
 * Serializes and locks work on tape libraries for each tenant. A per-tenant map links each library
 * to a FIFO queue of cartridge VIDs. A caller registers its cartridge with
 * registerOperationInQueue. findAndLockResourcesForOperation then polls until that VID is at the
 * head of the queue, acquires a shared library lock, the container and cartridge locks and a
 * drive, and unregisters the VID. clearOperationInQueue releases the locks and unregisters the VID
 * as well. The other lock helpers collect locks into a LockContainer, release whatever they
 * already hold when a step fails, and then rethrow. Nested synchronized blocks on the TenantLocal,
 * the tenant's map and each queue guard the shared queue state.
 */
package com.company.product.services.tape.device.library.core;

import static com.company.product.utils.CollectionUtils.arl;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryChangerBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDriveBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDrivesBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibrarySlotBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibrarySlotsBusyException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants.LOCK_REASON;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockRetryPolicy;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * With Spring's default singleton scope, one instance serves every caller, so all threads of a
 * tenant share the queues held in tenantLocal.
 */
@Service
public class TapeLibraryOperationService {

    /**
     * Receives the register, unregister, accept and remove queue events at l7info, prefixed with
     * the library and, where one is given, the cartridge.
     */
    @Autowired
    @Qualifier("AlerterTape")
    protected Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Every lock, unlock and lock-status query in this class goes through this service.
     */
    @Autowired
    private LockService lockService;

    /**
     * Supplies the empty and occupied drive and slot lists, the container count that sizes each
     * queue, the changer, and the device-level library locks.
     */
    @Autowired
    private TapeLibraryService tapeLibraryService;

    /**
     * Finds the cartridge inside a drive or slot so that it can be locked together with its
     * container.
     */
    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    /**
     * Looks up the activity operation by cartridge VID, whose stopped flag ends the waits in
     * findAndLockResourcesForOperation.
     */
    @Autowired
    private OperationService operationService;

    /**
     * Per tenant, maps each library to its queue of pending cartridge VIDs. The map stays null for
     * a tenant until its first registerOperationInQueue call, and lookups depend on TapeLibrary
     * equality.
     */
    private final TenantLocal<Map<TapeLibrary, Queue<String>>> tenantLocal =
            new TenantLocal<>();

    /**
     * Creates a {@link LockOwner} by action
     *
     * @param actionName action
     *
     * @return LockOwner
     */
    public LockOwner toLockOwner(String actionName) {
        // The returned owner carries a localized message built from actionName and is passed into
        // every lock request of that action.
        return LockOwner.create(Lang.get("services.tape.library.lock.owner.base", actionName));
    }

    /**
     * Registers an operation in the queue for library and relative cartridge
     *
     * @param library   library
     * @param cartridge cartridge
     *
     * @throws TapeLibraryServiceException if error occurs
     */
    public void registerOperationInQueue(TapeLibrary library, TapeCartridge cartridge, String action)
            throws TapeLibraryServiceException {
        // The VID is the queue entry, so two cartridges with the same VID count as one pending
        // operation.
        String cartridgeVid = InventoryTypeService.toVid(cartridge);

        // Checking for null and then setting must happen under one lock. Otherwise two threads of
        // the same tenant could each create a map, and one set of registrations would be lost.
        synchronized (tenantLocal) {
            if (tenantLocal.get() == null) {
                tenantLocal.set(new ConcurrentHashMap<TapeLibrary, Queue<String>>());
            }
        }
        Queue<String> queue;
        // Locking the map makes queue creation for a library happen once, even when threads
        // register concurrently.
        synchronized (tenantLocal.get()) {
            if (tenantLocal.get().get(library) == null) {
                // The capacity is fixed at creation from the library's container count. With 20
                // containers, 20 distinct VIDs fit, and a 21st add throws IllegalStateException. A
                // count of zero makes the ArrayBlockingQueue constructor throw
                // IllegalArgumentException.
                tenantLocal.get().put(library, new ArrayBlockingQueue<String>(tapeLibraryService.countContainers(library)));
            }
            queue = tenantLocal.get().get(library);
        }

        // The contains check and the add share one lock, so a duplicate VID is only logged and is
        // never queued twice. Insertion order decides whose turn comes first.
        synchronized (queue) {
            if (!queue.contains(cartridgeVid)) {
                queue.add(cartridgeVid);
                alerter.l7info(Options.prefixedBy(library, cartridge),
                        "services.tape.library.operation.register", action, cartridgeVid);
            } else {
                alerter.l7info(Options.prefixedBy(library, cartridge),
                        "services.tape.library.operation.register.already", cartridgeVid);
            }
        }
    }

    /**
     * Unregisters an operation in the queue for library and relative cartridge
     *
     * @param library   library
     * @param cartridge cartridge
     */
    public void unregisterOperationInQueue(TapeLibrary library, TapeCartridge cartridge, String action) {
        // Nothing happens when the tenant has no map, the library has no queue, or the VID is not
        // queued.
        String cartridgeVid = InventoryTypeService.toVid(cartridge);

        synchronized (tenantLocal) {
            if (tenantLocal.get() == null) {
                return;
            }
        }
        Queue<String> queue;
        synchronized (tenantLocal.get()) {
            queue = tenantLocal.get().get(library);
            if (queue == null) {
                return;
            }
        }

        synchronized (queue) {
            // The VID can be removed from any position. When the head is removed, the next VID
            // becomes the one isMyTurn accepts.
            if (queue.contains(cartridgeVid)) {
                queue.remove(cartridgeVid);
                alerter.l7info(Options.prefixedBy(library, cartridge),
                        "services.tape.library.operation.unregister", action, cartridgeVid);
            }
        }
    }

    /**
     * If all precondition are satisfied then accept operation
     *
     * @param library   library
     * @param cartridge cartridge
     *
     * @return is my turn operation
     *
     * @throws TapeLibraryServiceException if error occurs
     */
    private boolean isMyTurn(TapeLibrary library, TapeCartridge cartridge) throws TapeLibraryServiceException {
        // A missing tenant map or library queue is an error here. findAndLockResourcesForOperation
        // therefore fails on its first check unless registerOperationInQueue ran first.
        synchronized (tenantLocal) {
            if (tenantLocal.get() == null) {
                throw new TapeLibraryServiceException(Lang.get("services.tape.library.operation.tenant.not.exist"));
            }
        }

        Queue<String> queue;
        synchronized (tenantLocal.get()) {
            queue = tenantLocal.get().get(library);
            if (queue == null) {
                throw new TapeLibraryServiceException(Lang.get("services.tape.library.operation.queue.not.found"));
            }
        }

        synchronized (queue) {
            // peek leaves the head in place, so it keeps its turn until it is unregistered. For
            // queue [A, B], isMyTurn(B) returns false until A is removed.
            String priorityOperation = queue.peek();
            if (priorityOperation != null) {
                String cartridgeVid = InventoryTypeService.toVid(cartridge);
                boolean isMyTurn = priorityOperation.equals(cartridgeVid);
                if (isMyTurn) {
                    alerter.l7info(Options.prefixedBy(library, cartridge),
                            "services.tape.library.operation.accept", cartridgeVid);
                }
                return isMyTurn;
            } else {
                // An empty queue means the caller's own VID is no longer registered, for example
                // after it was unregistered elsewhere.
                throw new TapeLibraryServiceException(Lang.get("services.tape.library.operation.queue.empty"));
            }
        }
    }

    /**
     * Unlock resources and remove from operation queue
     *
     * @param library     library
     * @param cartridge   cartridge
     * @param finalLocks  locks
     * @param action      action
     */
    public void clearOperationInQueue(TapeLibrary library, TapeCartridge cartridge,
                                      LockContainer finalLocks, String action) {
        // Locks are released before the VID leaves the queue, so the resources are already free
        // when the next queued cartridge reaches the head.
        lockService.unlock(finalLocks);
        unregisterOperationInQueue(library, cartridge, action);
    }

    /**
     * Unregisters operation queue for library
     *
     * @param library library
     */
    public void removeQueueOperation(TapeLibrary library) {
        synchronized (tenantLocal) {
            if (tenantLocal.get() == null) {
                return;
            }
        }

        synchronized (tenantLocal.get()) {
            // Drops every pending VID for the library. Until the library is registered again,
            // isMyTurn throws queue.not.found, and the next registration builds a new queue sized
            // from the current container count.
            tenantLocal.get().remove(library);
            alerter.l7info(Options.prefixedBy(library),
                    "services.tape.library.operation.remove");
        }
    }

    /**
     * Lock exclusive tape library
     *
     * @param lockOwner   the lock owner
     * @param tapeLibrary library
     *
     * @return the lock container for exclusive tape library
     *
     * @throws TapeLibraryServiceException exception
     */
    public LockContainer lockExclusive(TapeLibrary tapeLibrary, LockOwner lockOwner, LOCK_REASON lockReason)
            throws TapeLibraryServiceException {
        // Any Throwable from the device lock, errors included, is wrapped in
        // TapeLibraryServiceException.
        try {
            return tapeLibraryService.lockExclusiveDevice(tapeLibrary, lockOwner, lockReason);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Lock shared tape library
     *
     * @param lockOwner   the lock owner
     * @param tapeLibrary library
     *
     * @return the lock container for shared tape library
     *
     * @throws TapeLibraryServiceException exception
     */
    public LockContainer lockShared(TapeLibrary tapeLibrary, LockOwner lockOwner, LOCK_REASON lockReason)
            throws TapeLibraryServiceException {
        // Both findAndLock resource methods take this shared library lock before their container
        // locks. Any failure is wrapped in TapeLibraryServiceException.
        try {
            return tapeLibraryService.lockSharedDevice(tapeLibrary, lockOwner, lockReason);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Lock occupied drive and related cartridge and first empty slot for the drive
     *
     * @param library       library
     * @param occupiedDrive occupied drive
     * @param lockOwner     lockeOwner
     *
     * @return the lock container result
     *
     * @throws TapeLibraryServiceException exception
     */
    public LockContainer lockOccupiedDriveAndFirstEmptySlot(TapeLibrary library, TapeLibraryDrive occupiedDrive,
                                                            LockOwner lockOwner, LOCK_REASON lockReason) throws TapeLibraryServiceException {
        // Each acquired lock is merged into locks, so the catch below can release everything taken
        // before a failure.
        LockContainer locks = null;

        try {
            // first lock the drive
            LockRequest lockDriveRequest = LockRequest.exclusive(occupiedDrive, lockOwner, false, lockReason);
            // The drive lock is taken on its own, without a retry policy. The caller checks
            // granted() on the container this method returns.
            locks = new LockContainer(arl(lockService.lock(lockDriveRequest)), new BlockingLockInfo(lockOwner, lockReason));

            // second lock the cartridge
            TapeCartridge cartridge = tapeCartridgeService.getInsertedCartridgeInDrive(occupiedDrive);
            // A drive with no cartridge has nothing to move out, so the drive lock alone is
            // returned and no slot is searched.
            if (cartridge == null) {
                return locks;
            }
            LockRequest lockCartridgeRequest = LockRequest.exclusive(cartridge, lockOwner, false, lockReason);
            locks = LockContainer.mergeSuccessfulLocks(locks,
                    new LockContainer(arl(lockService.lock(lockCartridgeRequest)), new BlockingLockInfo(lockOwner, lockReason)));

            // third find the empty slot where the drive (cartridge) can be moved
            LockResult lockEmptySlot = findAndLockFirstEmptySlot(library, false, lockOwner, lockReason);
            if (lockEmptySlot != null) {
                locks = LockContainer.mergeSuccessfulLocks(locks,
                        new LockContainer(arl(lockEmptySlot), new BlockingLockInfo(lockOwner, lockReason)));
            } else {
                // Without a free slot, the drive and cartridge locks are released and null is
                // returned, so the caller moves on to the next occupied drive.
                lockService.unlock(locks);
                locks = null;
            }
        } catch (Throwable t) {
            // Releases whatever was merged so far, which is still null if the first lock call
            // threw. The cause is then wrapped in TapeLibraryServiceException.
            lockService.unlock(locks);
            throw new TapeLibraryServiceException(t);
        }

        return locks;
    }

    /**
     * Locks drive
     */
    private LockContainer lockDrive(TapeLibraryDrive drive, LockOwner owner, LOCK_REASON lockReason,
                                    StopListener stopListener) throws Throwable {
        // Locks the drive and any cartridge inside it in one lock call, and fails fast with
        // TapeLibraryDriveBusyException.
        LockContainer finalLocks = null;

        try {
            // This check fails before any lock request is made when another owner already holds
            // the drive exclusively. The catch then unlocks the still-null finalLocks and
            // rethrows.
            if (lockService.isLockedExclusive(drive)) {
                throw new TapeLibraryDriveBusyException();
            }

            LockRequest lockDriveRequest = LockRequest.exclusive(drive, owner, false, lockReason);
            // A retry policy is only built when a stop listener exists. It reuses the 28800 and
            // 3000 values that findAndLockResourcesForOperation uses for its own polling, and the
            // listener can end the retries.
            LockRetryPolicy policy = stopListener == null ? null
                    : new LockRetryPolicy(28800, 3000, stopListener);

            TapeCartridge insertedCartridge = tapeCartridgeService.getInsertedCartridgeInDrive(drive);
            if (insertedCartridge != null) {
                LockRequest lockeCartridgeRequest = LockRequest.exclusive(insertedCartridge, owner, false, lockReason);
                // The drive and its cartridge are requested in a single call, so both are
                // evaluated together under the same policy.
                finalLocks = lockService.lock(arl(lockDriveRequest, lockeCartridgeRequest), policy);
            } else {
                finalLocks = lockService.lock(arl(lockDriveRequest), policy);
            }

            // If any requested lock was not granted, the catch releases the partial result and
            // rethrows the busy exception.
            if (finalLocks.notGranted()) {
                throw new TapeLibraryDriveBusyException();
            }
        } catch (Throwable t) {
            lockService.unlock(finalLocks);
            throw t;
        }
        return finalLocks;
    }

    /**
     * Locks slot
     */
    private LockContainer lockSlot(TapeLibrarySlot slot, LockOwner owner, LOCK_REASON lockReason) throws Throwable {
        // Unlike lockDrive, there is no exclusive-lock pre-check and no retry policy. The slot and
        // its cartridge are locked in two calls and then merged.
        LockContainer lockSlot = null;

        try {
            LockRequest lockSlotRequest = LockRequest.exclusive(slot, owner, false, lockReason);
            lockSlot = lockService.lock(arl(lockSlotRequest), null);

            TapeCartridge cartridge = tapeCartridgeService.getInsertedCartridgeInSlot(slot);
            if (cartridge != null) {
                LockRequest lockCartridgeRequest = LockRequest.exclusive(cartridge, owner, false, lockReason);
                LockContainer lockCartridge = lockService.lock(arl(lockCartridgeRequest), null);

                lockSlot = LockContainer.mergeSuccessfulLocks(lockSlot, lockCartridge);
            }

            // The busy exception thrown here is caught just below, so the slot lock is released
            // before the exception propagates.
            if (lockSlot.notGranted()) {
                throw new TapeLibrarySlotBusyException();
            }
        } catch (Throwable t) {
            lockService.unlock(lockSlot);
            throw t;
        }

        return lockSlot;
    }

    /**
     * Tries to lock the empty drives in the library and return the first
     * drive locked.
     *
     * @param tapeLibrary the tape library
     *
     * @return the lock result for locked drive.
     *
     * @throws TapeLibraryServiceException exception
     */
    @Transactional(readOnly = true)
    public LockResult findAndLockFirstEmptyDrive(final TapeLibrary tapeLibrary, LockOwner owner, LOCK_REASON lockReason)
            throws TapeLibraryServiceException {
        // The empty drives are read fresh from the library on each call and then tried in list
        // order by the private overload.
        List<TapeLibraryDrive> emptyDrives = tapeLibraryService.getEmptyDrives(tapeLibrary);
        return findAndLockFirstEmptyDrive(emptyDrives, owner, lockReason);
    }

    /**
     * Tries to lock the empty drives in the library and return the first
     * drive locked.
     *
     * @return the lock container for locked drive.
     *
     * @throws TapeLibraryServiceException exception
     */
    @Transactional(readOnly = true)
    public LockContainer lockExclusiveFirstEmptyDrive(final TapeLibrary tapeLibrary, LockOwner owner,
                                                      LOCK_REASON lockReason, boolean desiredValue, boolean canWait, StopListener stopListener)
            throws TapeLibraryServiceException, InterruptedException {
        // lockContainer keeps the result of the latest attempt, and that result is what gets
        // returned when canWait is false.
        LockContainer lockContainer = null;
        TapeLibrary localLibrary = gr.reattach(tapeLibrary);

        // With a null listener the loop never stops by itself, and only a granted lock or canWait
        // being false ends it.
        while (stopListener == null || !stopListener.isStopped()) {
            // desiredValue is passed through to decide which drives count as empty. The list is
            // reloaded on every pass.
            List<TapeLibraryDrive> drives = tapeLibraryService.getEmptyDrives(localLibrary, desiredValue);
            for (TapeLibraryDrive drive : drives) {
                // Only the drive is locked here, not a cartridge inside it.
                lockContainer = lockExclusiveContainer(drive, owner, lockReason);
                if (lockContainer.granted()) {
                    break;
                }
            }
            // When canWait is false, one pass decides the result. With three empty drives that are
            // all busy, the third attempt's not-granted container is returned, and with no empty
            // drives the result is null.
            if (!canWait || (lockContainer != null && lockContainer.granted())) {
                return lockContainer;
            }
            // Waits one second before reloading the drive list. When the listener reports stopped,
            // the method returns null.
            Thread.sleep(1000);
        }
        return null;
    }

    /**
     * Tries to lock the first occupied drive and also the first empty slot in the library.
     * This will ensure that the first occupied drive will be moved into the empty slot to
     * unblock the drive. Return the lock of the drive and slot.
     *
     * @param library the tape library
     *
     * @return the container for locked drive and slot.
     *
     * @throws TapeLibraryServiceException exception
     */
    @Transactional(readOnly = true)
    public LockContainer findAndLockFirstOccupiedDriveAndFirstEmptySlot(final TapeLibrary library,
                                                                        LockOwner owner, LOCK_REASON lockReason) throws TapeLibraryServiceException {
        // The occupied drives are loaded here and tried in list order. Each one needs a drive
        // lock, a cartridge lock and a free slot.
        List<TapeLibraryDrive> drives = tapeLibraryService.getOccupiedDrives(library);
        return findAndLockFirstOccupiedDriveAndFirstEmptySlot(library, drives, owner, lockReason);
    }

    /**
     * Tries to lock first empty drive from empty drives list.
     */
    private LockResult findAndLockFirstEmptyDrive(List<TapeLibraryDrive> emptyDrives, LockOwner owner, LOCK_REASON lockReason) {
        // Drives already held exclusively are skipped without a lock request. The first granted
        // lock wins, and null means no drive could be locked.
        for (TapeLibraryDrive drive : emptyDrives) {
            if (lockService.isLockedExclusive(drive)) {
                continue;
            }
            LockResult lockResult = lockService.lock(LockRequest.exclusive(drive, owner, false, lockReason));
            if (lockResult.granted()) {
                return lockResult;
            }
        }
        return null;
    }

    /**
     * Iterates occupied drives to check if first empty slot lock can be obtained
     */
    private LockContainer findAndLockFirstOccupiedDriveAndFirstEmptySlot(final TapeLibrary library,
                                                                         List<TapeLibraryDrive> occupiedDrives, LockOwner owner, LOCK_REASON lockReason)
            throws TapeLibraryServiceException {
        // Skips drives already held exclusively. For the others, it tries the drive, its cartridge
        // and a free slot as one unit.
        for (TapeLibraryDrive drive : occupiedDrives) {
            if (lockService.isLockedExclusive(drive)) {
                continue;
            }
            LockContainer lockContainer = lockOccupiedDriveAndFirstEmptySlot(library, drive, owner, lockReason);
            if (lockContainer != null && lockContainer.granted()) {
                return lockContainer;
            }
            // A null container or one that was not fully granted is released before the next drive
            // is tried, so failed attempts hold nothing.
            lockService.unlock(lockContainer);
        }
        return null;
    }

    /**
     * Lock exclusive changer
     */
    public LockContainer lockExclusiveChanger(TapeLibraryChanger tapeLibraryChanger, LockOwner owner,
                                              LOCK_REASON lockReason, StopListener stopListener) throws TapeLibraryChangerBusyException, StoppedTapeOperationException {
        // The retry policy uses 17280 and 5000 with the caller's listener, which may be null, as
        // findAndLockResourcesMoving passes.
        LockRetryPolicy lockRetryPolicy = new LockRetryPolicy(17280, 5000, stopListener);
        LockRequest lockRequest = LockRequest.exclusive(tapeLibraryChanger, owner, false, lockReason);
        LockContainer lockContainer = lockService.lock(arl(lockRequest), lockRetryPolicy);

        // A stop is checked after the lock call returns, even if the lock was granted. The changer
        // is then released so a stopped operation keeps nothing.
        if (stopListener != null && stopListener.isStopped()) {
            lockService.unlock(lockContainer);
            throw new StoppedTapeOperationException();
        }

        if (lockContainer.notGranted()) {
            throw new TapeLibraryChangerBusyException(Lang.get("services.tape.lock.changer.not.granted"));
        }
        return lockContainer;
    }

    /**
     * Lock {@link TapeCartridgeContainer}
     */
    public LockContainer lockExclusiveContainer(TapeCartridgeContainer container, LockOwner lockOwner, LOCK_REASON lockReason) throws TapeLibraryServiceException {
        // Locks only the container itself, without the cartridge inside. Any failure is wrapped in
        // TapeLibraryServiceException.
        try {
            LockRequest lockRequest = LockRequest.exclusive(container, lockOwner, false, lockReason);
            return lockService.lock(arl(lockRequest), null);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Tries to lock the given slot
     *
     * @param emptySlot tape library slot
     *
     * @return the lock result for locked slot.
     *
     * @throws TapeLibraryServiceException exception
     */
    public LockResult lockEmptySlot(TapeLibrarySlot emptySlot, LockOwner owner, LOCK_REASON lockReason) throws TapeLibraryServiceException {
        try {
            LockRequest lockRequest = LockRequest.exclusive(emptySlot, owner, false, lockReason);
            // A single-request lock without a retry policy. Whether it was granted must be checked
            // on the returned LockResult.
            return lockService.lock(lockRequest);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Finds a empty slot and locks it.
     *
     * @param tapeLibrary tape library
     *
     * @return the lock result for locked slot.
     *
     * @throws TapeLibraryServiceException exception
     */
    @Transactional(readOnly = true)
    public LockResult findAndLockFirstEmptySlot(final TapeLibrary tapeLibrary, boolean useDesiredValues,
                                                LockOwner lockOwner, LOCK_REASON lockReason) throws TapeLibraryServiceException {
        // Slots are tried in list order, skipping those already held exclusively. It returns the
        // first granted slot lock, or null if none could be locked.
        List<TapeLibrarySlot> slots = tapeLibraryService.getEmptySlots(tapeLibrary, useDesiredValues);
        for (TapeLibrarySlot slot : slots) {
            if (lockService.isLockedExclusive(slot)) {
                continue;
            }
            LockResult lockResult = lockEmptySlot(slot, lockOwner, lockReason);
            if (lockResult.granted()) {
                return lockResult;
            }
        }
        return null;
    }

    /**
     * Find and lock resources useful for the operation
     */
    public LockContainer findAndLockResourcesForOperation(@NN TapeLibrary library,
                                                          @NN TapeCartridgeContainer container, @NN LockOwner lockOwner, @NN LOCK_REASON lockReason,
                                                          @NN TapeCartridge cartridge, @NN String action, @N StopListener stopListener) throws Throwable {
        // Requires the cartridge's VID to be registered in the library queue beforehand. This
        // method waits for its turn and then builds locks on the library, the container and a
        // usable drive.
        LockContainer locks = null;

        // The operation found for the VID is checked before every attempt, so a stop request ends
        // the waiting with StoppedTapeOperationException.
        TapeActivityOperation operation = operationService.getUnique(InventoryTypeService.toVid(cartridge));

        try {
            // check every 3 seconds, try for 24h
            int delay = 3000;
            int maxRetry = 28800;

            // Counts the waits for this cartridge's turn. The exception comes after the 28801st
            // sleep, because the counter is incremented before the comparison with maxRetry.
            int count = 0;
            while (true) {
                if (operation.isStopped()) {
                    throw new StoppedTapeOperationException();
                }
                if (isMyTurn(library, cartridge)) {
                    library = gr.reattach(library);
                    container = gr.reattach(container);

                    // Any container that is not a drive is treated as a slot, here and in
                    // lockContainer.
                    TapeLibraryDrive drive = container instanceof TapeLibraryDrive ?
                            (TapeLibraryDrive) container : null;

                    // The shared library lock comes first. The container lock after it uses the
                    // stop listener, so a drive container may wait under lockDrive's retry policy.
                    locks = lockShared(library, lockOwner, lockReason);
                    locks = LockContainer.mergeSuccessfulLocks(locks,
                            lockContainer(container, lockOwner, lockReason, stopListener));

                    // A slot container needs a drive to load into. The code tries an empty drive
                    // first, and otherwise an occupied drive together with a free slot to empty it
                    // into.
                    if (drive == null) {
                        int count1 = 0;
                        while (true) {
                            if (operation.isStopped()) {
                                throw new StoppedTapeOperationException();
                            }
                            // container is a slot, need to move it to first empty drive
                            LockResult foundDrive = findAndLockFirstEmptyDrive(library, lockOwner, lockReason);
                            if (foundDrive != null) {
                                locks = LockContainer.mergeSuccessfulLocks(locks,
                                        new LockContainer(arl(foundDrive), new BlockingLockInfo(lockOwner, lockReason)));
                                break;
                            } else {
                                // try and lock and swap an occupied drive with the empty slot
                                LockContainer lockOccupiedDrive = findAndLockFirstOccupiedDriveAndFirstEmptySlot(
                                        library, lockOwner, lockReason);
                                if (lockOccupiedDrive == null) {
                                    // Waiting only happens with a stop listener. Without one, the
                                    // first time no drive is found the method throws
                                    // TapeLibraryDrivesBusyException. With one, the 28800th failed
                                    // wait throws, while the library and container locks are held
                                    // the whole time.
                                    if (stopListener != null) {
                                        TimeUnit.MILLISECONDS.sleep(delay);
                                        if (++count1 < maxRetry) {
                                            continue;
                                        }
                                    }
                                    throw new TapeLibraryDrivesBusyException();
                                }
                                locks = LockContainer.mergeSuccessfulLocks(locks, lockOccupiedDrive);
                                break;
                            }
                        }
                    }

                    // success
                    unregisterOperationInQueue(library, cartridge, action);
                    return locks;
                }

                TimeUnit.MILLISECONDS.sleep(delay);
                if (++count > maxRetry) {
                    throw new TapeLibraryDriveBusyException();
                }
            }

        } catch (Throwable t) {
            // Every failure, including a stop, releases the locks acquired so far. The catch does
            // not unregister, so the VID stays queued until unregisterOperationInQueue or
            // clearOperationInQueue is called.
            lockService.unlock(locks);
            throw t;
        }
    }

    /**
     * Find and lock resources necessary for moving an operation (move, load, unload, etc).
     */
    @Transactional(readOnly = true)
    public LockContainer findAndLockResourcesMoving(@NN TapeLibrary library, @NN TapeCartridgeContainer fromContainer,
                                                    @N TapeCartridgeContainer toContainer, @NN LockOwner lockOwner,
                                                    @NN LOCK_REASON lockReason, boolean isChangeSlot) throws Throwable {
        // Locks, in order: the shared library, the exclusive changer, the source container, and
        // then either the given target or a found one. A failure at any step releases all of them.
        LockContainer locks = null;

        try {
            library = gr.reattach(library);
            fromContainer = gr.reattach(fromContainer);

            // The changer is locked with a null stop listener, so its retries cannot be cut short
            // by a stop request.
            TapeLibraryChanger changer = tapeLibraryService.getChanger(library);

            locks = lockShared(library, lockOwner, lockReason);

            // lock the changer exclusive in order to perform the move physical operation
            locks = LockContainer.mergeSuccessfulLocks(locks, lockExclusiveChanger(changer, lockOwner, lockReason, null));
            // lock the from
            locks = LockContainer.mergeSuccessfulLocks(locks, lockContainer(fromContainer, lockOwner, lockReason, null));

            // An explicit target is locked like the source: a drive together with its inserted
            // cartridge, or a slot together with its cartridge.
            if (toContainer != null) {
                // target lock
                toContainer = gr.reattach(toContainer);
                locks = LockContainer.mergeSuccessfulLocks(locks, lockContainer(toContainer, lockOwner, lockReason, null));
            } else {
                // find and lock
                if (!isChangeSlot && fromContainer instanceof TapeLibrarySlot) {
                    // target is empty drive
                    LockResult lockToContainer = findAndLockFirstEmptyDrive(library, lockOwner, lockReason);
                    if (lockToContainer != null) {
                        locks = LockContainer.mergeSuccessfulLocks(locks,
                                new LockContainer(arl(lockToContainer), new BlockingLockInfo(lockOwner, lockReason)));
                    } else {
                        throw new TapeLibraryDrivesBusyException();
                    }
                } else {
                    // target is empty slot
                    LockResult lockToContainer = findAndLockFirstEmptySlot(library, false, lockOwner, lockReason);
                    if (lockToContainer != null) {
                        locks = LockContainer.mergeSuccessfulLocks(locks,
                                new LockContainer(arl(lockToContainer), new BlockingLockInfo(lockOwner, lockReason)));
                    } else {
                        throw new TapeLibrarySlotsBusyException();
                    }
                }
            }
        } catch (Throwable t) {
            lockService.unlock(locks);
            throw t;
        }
        return locks;
    }

    /**
     * Verifies whatever a full refresh can be done for the given tape library.
     * A full refresh can not be done if the library holds any lock reason.
     *
     * @param tapeLibrary the tape library
     *
     * @return true if a full refresh can be done.
     */
    @Transactional(readOnly = true)
    public boolean canDoFullRefresh(TapeLibrary tapeLibrary) {
        // A library holding no lock reasons, or with no locked status at all, may be refreshed.
        // Any single reason blocks the refresh.
        tapeLibrary = gr.reattach(tapeLibrary);

        LockedStatus lockedStatus = lockService.getLockedStatus(tapeLibrary);
        return lockedStatus == null || lockedStatus.getLockReasons().size() == 0;
    }

    /**
     * Drives go to lockDrive, which uses the stop listener and the busy pre-check. Every other
     * container is cast to a slot for lockSlot, which ignores the listener.
     */
    private LockContainer lockContainer(TapeCartridgeContainer container, LockOwner lockOwner, LOCK_REASON lockReason,
                                        StopListener stopListener) throws Throwable {
        return container instanceof TapeLibraryDrive ?
                lockDrive((TapeLibraryDrive) container, lockOwner, lockReason, stopListener) :
                lockSlot((TapeLibrarySlot) container, lockOwner, lockReason);
    }
}
