/*
 * Runs the library-level steps for a tape library: attaching, detaching and refreshing it, and
 * reconciling its cartridge records with what the device reports. Each entry point gets a plugin
 * service for the library and obtains library or attach information from it. Where the stored
 * layout differs, it rebuilds the stored slots, then hands off to doDiscoverCartridgesInLibrary.
 * That method reconciles cartridges by barcode and queues parallel tasks that move cartridges
 * between slots and drives to read their headers. The tasks share a queue of free drive indexes, a
 * count of drives that cannot be used, and the first failure seen. After all tasks are joined, a
 * full discovery loads cartridges back into the drives they came from, and the LOCK monitor makes
 * the UUID lookups run one at a time.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.AttachLibraryResponse;
import com.company.product.api.plugin.features.tape.library.call.DetachLibraryRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetLibraryInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Alert;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.call.DiscoverCartridgesByBarcodeRequest;
import com.company.product.services.tape.cartridge.core.call.DiscoverCartridgesByBarcodeResponse;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDuplicatedException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.operation.AbstractTapeDeviceOperation;
import com.company.product.services.tape.device.library.core.TapeLibraryExceptionProcessingService;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryPluginService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDriveEmptyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.TaskFuture;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses call the protected entry points (addTapeLibrary, attachTapeLibrary,
 * discoverTapeLibrary, detachTapeLibrary) from their own operations. The private helpers below are
 * shared by all of those paths.
 */
public abstract class AbstractTapeLibraryOperation extends AbstractTapeDeviceOperation {

    /**
     * Per-instance monitor taken by both discovery task bodies around the duplicate-UUID check,
     * the lookup by UUID and any re-linking of records. Parallel tasks therefore cannot both see
     * the same UUID as unregistered and both act on it.
     */
    private final Object LOCK = new Object();

    /**
     * Used only to queue the per-cartridge discovery tasks in doDiscoverCartridgesInLibrary.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    protected AuthenticationService authenticationService;
    @Autowired
    protected TapeLibraryService tapeLibraryService;
    @Autowired
    protected TapeLibraryOperationService tapeLibraryOperationService;
    @Autowired
    protected TapeLibraryPluginService tapeLibraryPluginService;
    /**
     * Load and unload operations move cartridges between slots and drives during discovery, and
     * unload also restores cartridges after failures.
     */
    @Autowired
    protected LoadTapeCartridgeOperation loadTapeCartridgeOperation;
    @Autowired
    protected UnloadTapeCartridgeOperation unloadTapeCartridgeOperation;
    @Autowired
    protected ChangeSlotTapeCartridgeOperation changeSlotTapeCartridgeOperation;
    /**
     * Turns plugin responses into exceptions through assertResponseOk, and builds error details
     * for getErrorInfo.
     */
    @Autowired
    protected TapeLibraryExceptionProcessingService tapeLibraryExceptionProcessingService;

    /**
     * How long (seconds) {@link #awaitDiscoveryTasks} waits on a single discovery task
     * before logging a heartbeat and re-joining. The wait is a join, not a
     * wall-clock cap.
     */
    private static final long DISCOVERY_TASK_JOIN_HEARTBEAT_SECONDS = 5L * 60;

    /**
     * Picks a localized title key from the change status and attaches an alert to the library.
     * CREATE_PENDING and RECREATE_PENDING share one title, CHANGE_PENDING and NONE each have their
     * own, and any other status throws FeatureNotSupportedException before anything is attached.
     */
    protected void createAlert(TapeLibrary library, StateInfo.CHANGE_STATUS changeStatus, String reason) {
        final String title;
        switch (changeStatus) {
            case CREATE_PENDING:
            case RECREATE_PENDING:
                title = "services.tape.library.alert.title1";
                break;
            case CHANGE_PENDING:
                title = "services.tape.library.alert.title2";
                break;
            case NONE:
                title = "services.tape.library.alert.title3";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported status " + changeStatus);
        }

        // The title is prefixed with the library name, so a library named "L1" gets "L1: "
        // followed by the localized title. The caller's reason becomes the alert text.
        Alert alert = new Alert(0L, library.getName() + ": " + Lang.get(title), reason);
        tapeLibraryService.attachAlert(library, alert);
    }

    /**
     * Refresh path that reuses the stored non-desired configuration. It fails early when the
     * device configuration has changed, then reads the library info, rebuilds slots if the layout
     * differs, and runs cartridge discovery with the REFRESH error action. isFullDiscover decides
     * whether slot cartridges are also loaded into drives to read their headers.
     */
    protected void discoverTapeLibrary(
        TapeLibrary library, boolean isFullDiscover, ProgressListener progressListener
    ) throws Throwable {
        library = gr.reattach(library);

        // The second argument is the same flag other callers pass as useDesiredValues. Here it is
        // false, matching the false passed to doDiscoverCartridgesInLibrary below.
        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService =
            tapeLibraryPluginService.getPluginTapeLibraryService(
                library.getId(), false, true
            );
        progressListener.report(10);

        // Checked before any request goes to the device. The thrown TapeException carries the
        // TAPE_DEVICE_CONFIG_CHANGED reason, so callers can tell this case apart from device
        // errors.
        if (tapeService.isConfigChangedOnRefresh(library.getId())) {
            throw new TapeException(
                Lang.get("services.tape.reason.device.config.changed")
            ).setReason(TapeConstants.REASON.TAPE_DEVICE_CONFIG_CHANGED);
        }

        // verify library info
        GetLibraryInfoRequest libraryInfoRequest = new GetLibraryInfoRequest();
        // Progress reported by the plugin during the info request is forwarded to the same
        // listener.
        libraryInfoRequest.setProgressListener(progressListener::report);

        alerter.l7info(
            Options.prefixedBy(library),
            "services.tape.library.get.info.request", library.toShortString()
        );
        GetLibraryInfoResponse libraryInfoResponse = pluginService.getLibraryInfo(libraryInfoRequest);
        // A failed response throws here, so neither the response log nor the slot rebuild runs for
        // it.
        tapeLibraryExceptionProcessingService.assertResponseOk(libraryInfoResponse);

        alerter.l7info(
            Options.prefixedBy(library),
            "services.tape.library.get.info.response", StringUtils.toString(libraryInfoResponse)
        );
        progressListener.report(20);

        // Must run before cartridge discovery, because discovery later looks up stored slots by
        // type and index. Those stored slots have to match the physical layout this response
        // reports.
        handleChangedSlots(library, libraryInfoResponse);

        // Re-attach the device id
        library = gr.reattach(library);
        // Reported after the slot check, whether or not slots were rebuilt.
        progressListener.report(30);

        // Discovery gets a child listener for the 30..100 range, uses the stored non-desired
        // values, and reports device errors under the REFRESH action.
        doDiscoverCartridgesInLibrary(
            isFullDiscover, library, libraryInfoResponse, pluginService,
            progressListener.withSpan(30, 100),
            false,
            ErrorInfoRequest.ACTION.REFRESH
        );
    }

    /**
     * Compares the slots the device reports with the stored non-desired slots and replaces the
     * stored set when they differ. A difference is either a different count, or a physical slot
     * with no stored slot of the same type and index. For example, with 24 normal slots and one
     * mail slot at index 1 reported, but the stored mail slot at index 2, the counts match but no
     * stored slot matches the mail slot, so all slots are rebuilt.
     */
    private void handleChangedSlots(final TapeLibrary library, GetLibraryInfoResponse libraryInfoResponse) throws Throwable {
        Collection<PluginTapeLibrarySlot> currentPhysicalSlots = libraryInfoResponse.getSlots();
        List<TapeLibrarySlot> currentSlots = tapeLibraryService.getSlots(library, false);

        boolean isSlotChanged =
            (currentPhysicalSlots.size() != currentSlots.size()) ||
                currentPhysicalSlots.stream().anyMatch(physicalSlot -> {
                    // The plugin's slot type is converted to the stored enum so the type
                    // comparison is between values of the same enum.
                    TapeLibrarySlot.TYPE physicalSlotType = DtoHelperService.convertTo(
                        TapeLibrarySlot.TYPE.class,
                        physicalSlot.getType());

                    TapeLibrarySlot slot = currentSlots.stream().filter(currentSlot -> (
                            (currentSlot.getType() == physicalSlotType) &&
                                (currentSlot.getIndex() == physicalSlot.getIndex()))
                    ).findFirst().orElse(null);
                    return slot == null;
                });

        if (isSlotChanged) {
            alerter.l7info(
                Options.prefixedBy(library),
                "services.tape.library.discover.slots", CollectionUtils.toString(currentSlots)
            );
            // Inside one write block, every stored slot is unlinked from the library and from any
            // inserted cartridge, the slots are removed, and the reported slots are saved as
            // non-desired slots for the library.
            gr.write(() -> {
                currentSlots.forEach(slot -> {
                    // Links are cleared on each slot before removal, so the removed slots no
                    // longer point at the library or at a cartridge.
                    slot.setLibrary(null);
                    slot.setInsertedCartridge(null);
                });
                // An empty stored list skips the remove call and only saves the new slots, which
                // happens when a library has no stored slots yet.
                if (currentSlots.size() > 0) {
                    gr.removeAndFlush(currentSlots);
                }
                // The library passed to saveSlots is the value gr.reattach returns inside the
                // write block, not the instance captured by the lambda.
                TapeLibrary localLibrary = gr.reattach(library);
                tapeLibraryService.saveSlots(libraryInfoResponse.getSlots(), localLibrary, false);
            });
        }
    }

    /**
     * Core cartridge discovery shared by all entry points. First it checks for duplicate barcodes
     * and reconciles records by barcode, which yields the cartridges to read in drives and in
     * slots. Then it drops cartridges left without a container. Next it queues one task per
     * cartridge, joins them, rethrows the first failure that counts, and in full discovery reloads
     * cartridges into the drives they were taken from. Simple discovery only reads cartridges
     * already sitting in drives.
     */
    private void doDiscoverCartridgesInLibrary(
        boolean isDiscoverFull, TapeLibrary library, GetLibraryInfoResponse libraryInfoResponse,
        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService,
        ProgressListener progressListener, boolean useDesiredValues,
        ErrorInfoRequest.ACTION errorAction
    ) throws Throwable {

        // The lock owner label differs between full and simple discovery, and every container lock
        // taken below uses it together with the DISCOVER_TAPE_DEVICE reason.
        LockOwner lockOwner = getDiscoverLockOwner(isDiscoverFull);
        LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.DISCOVER_TAPE_DEVICE;

        // Runs before barcode reconciliation, so a duplicate barcode stops discovery before any
        // cartridge is processed.
        tapeCartridgeDiscoverService.checkDuplicatedBarcode(library, libraryInfoResponse);

        // The response lists the cartridges found in drives and in slots that need a header read,
        // and says whether a full discovery has more to do.
        DiscoverCartridgesByBarcodeResponse processResponse = tapeCartridgeDiscoverService.discoverCartridgesByBarcodes(
            new DiscoverCartridgesByBarcodeRequest(library, libraryInfoResponse, useDesiredValues, lockOwner, lockReason));

        // removing cartridges missed in container(s)
        tapeCartridgeDiscoverService.cleanCartridgesWithoutStayInContainer(library);

        // Example: simple discovery with no cartridges needing a read in drives returns here, as
        // does full discovery when the response says nothing more is needed. This early return
        // also skips the final 100 progress report.
        final boolean skipReadTapeHeader =
            (!isDiscoverFull && processResponse.getNeedDiscoveredDriveList().size() == 0) ||
                (isDiscoverFull && !processResponse.isNeedToDiscoverMore());

        if (skipReadTapeHeader) {
            return;
        }

        // process detail discover in parallel
        List<TapeLibraryDrive> drives = tapeLibraryService.getDrives(library, useDesiredValues);
        // Upper bound for the slot loop's wait. Once countStuckDrive reaches this number, no drive
        // can be handed to a slot task, so waiting stops.
        int totalDriveSize = drives.size();

        // Indexes taken from the occupied maps the device reported. Occupied normal slots are
        // never picked as unload targets.
        Set<Integer> occupiedDrives = new TreeSet<>(libraryInfoResponse.getOccupiedDrives().keySet());
        Set<Integer> occupiedNormalSlots = new TreeSet<>(libraryInfoResponse.getOccupiedNormalSlots().keySet());

        List<TapeCartridge> needDiscoveredDriveList = processResponse.getNeedDiscoveredDriveList();
        List<TapeCartridge> needDiscoveredSlotList = processResponse.getNeedDiscoveredSlotList();

        // Queue of drive indexes that slot tasks may borrow, seeded with every stored drive the
        // device did not report as occupied. The main thread takes from the front and tasks append
        // freed drives at the end. Every access after the tasks start is inside
        // synchronized(freeDrives).
        LinkedList<Integer> freeDrives = new LinkedList<>(
            drives.stream()
                .filter(d -> !occupiedDrives.contains(d.getIndex()))
                .mapToInt(TapeLibraryDrive::getIndex)
                .boxed()
                .collect(Collectors.toList())
        );
        // Counts drives that will not come back to the free queue: busy drives, entries for
        // cleaning cartridges or cartridges without a drive, and tasks that leave a cartridge in
        // their drive. The slot loop compares it against totalDriveSize.
        AtomicInteger countStuckDrive = new AtomicInteger(0);
        // Normal slot indexes already handed to a drive task as unload targets in this run, so two
        // drive tasks never get the same target. Only the main thread reads or writes it.
        List<Integer> lockedNormalSlots = new ArrayList<>();

        // Number of tasks used to share 80 progress points. For example, 3 drive and 5 slot
        // cartridges in full discovery give 8 tasks and a weight of 10 each, while 3 tasks give 80
        // / 3 = 26 each, for 78 in total. Skipped cartridges are still counted, so the sum can end
        // below 80.
        int totalThread = isDiscoverFull ? needDiscoveredDriveList.size() + needDiscoveredSlotList.size()
            : needDiscoveredDriveList.size();

        final List<TaskFuture> discoveryTasks = new ArrayList<>();
        final int actionWeight = 80 / (totalThread == 0 ? 1 : totalThread);
        AtomicInteger actionTotalWeight = new AtomicInteger(0);
        // Starts the child listener at 0 before any task is queued.
        progressListener.report(actionTotalWeight.get());
        // Single-element arrays let the task lambdas update shared state. The counter is atomic,
        // and the first exception is written only while holding the array's own monitor.
        AtomicInteger[] failed = new AtomicInteger[]{new AtomicInteger(0)};
        Throwable[] firstFoundException = new Throwable[]{null};

        // The finally joins every task queued so far even when queueing throws, for example on
        // rejection or on an interrupt while waiting for a drive. So this method does not return
        // while its tasks still run.
        try {
            for (TapeCartridge cartridge : needDiscoveredDriveList) {
                final TapeCartridge localCartridge = gr.reattach(cartridge);
                final TapeLibraryDrive drive = gr.reattach(localCartridge.getLibraryDrive());

                // Cleaning cartridges and cartridges with no drive get no task, but still count as
                // stuck, so the slot loop does not wait for them.
                if (!localCartridge.isCleaningCartridge() && (drive != null)) {
                    LockContainer lockDrive = tapeLibraryOperationService.lockExclusiveContainer(
                        drive, lockOwner, lockReason
                    );
                    // A drive held by another operation is skipped and counted as stuck. The log
                    // names the reason it is locked.
                    if (lockDrive.notGranted()) {
                        alerter.l7info(
                            Options.prefixedBy(library, drive),
                            "services.tape.library.discover.drive.busy", tapeService.getLockedExclusiveReason(drive)
                        );
                        countStuckDrive.incrementAndGet();
                        continue;
                    }
                    LockContainer lockSlot = null;
                    TapeLibrarySlot slot = null;
                    // In full discovery each drive task gets a free normal slot as its unload
                    // target: the lowest index from 1 to the number of normal slots that is
                    // neither occupied nor already reserved. For example, with normal slots 1..4,
                    // occupied {1,2} and reserved {3}, slot 4 is picked. If none is found, slot
                    // stays null, the cartridge stays in the drive and the drive later counts as
                    // stuck.
                    if (isDiscoverFull) {
                        final List<PluginTapeLibrarySlot> normalSlots = libraryInfoResponse.getSlots().stream()
                            .filter(s -> s.getType() == TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT)
                            .collect(Collectors.toList());
                        for (int slotIndex = 1; slotIndex <= normalSlots.size(); slotIndex++) {
                            if (!occupiedNormalSlots.contains(slotIndex) && !lockedNormalSlots.contains(slotIndex)) {
                                slot = tapeLibraryService.getSlotByIndex(
                                    library, slotIndex, TapeLibrarySlot.TYPE.NORMAL_SLOT
                                );
                                lockSlot = tapeLibraryOperationService.lockExclusiveContainer(
                                    slot, lockOwner, lockReason
                                );
                                // The index is reserved right after the lock call, so the next
                                // drive cartridge in this loop looks at the following free index.
                                lockedNormalSlots.add(slotIndex);
                                break;
                            }
                        }
                    }
                    final TapeLibrarySlot finalSlot = slot;
                    // One container holding both the drive and slot locks, where the slot lock may
                    // be null. The task's finally releases it.
                    final LockContainer finalLocks = LockContainer.mergeSuccessfulLocks(lockDrive, lockSlot);

                    final String taskName = Lang.get("services.tape.cartridge.discover.in.drive.task.name");
                    try {
                        // Tasks run under the system account. The list keeps every future so they
                        // can all be joined in the finally below.
                        discoveryTasks.add(taskExecutorService.queue(
                                taskName, BasicAccountInfo.createSystem(),
                                (factory) -> {
                                    try {
                                        discoverCartridgeInDrive(
                                                pluginService, library, drive, finalSlot, localCartridge,
                                                errorAction, progressListener
                                        );
                                    } catch (Throwable t) {
                                        alerter.error(t);
                                        // Only errors that shouldBeFailedOnDiscovery accepts count
                                        // as failures. Others are just logged and the next task
                                        // goes on. The first counted error is kept for rethrowing,
                                        // and the listener is stopped so later tasks and the slot
                                        // loop's wait end early.
                                        if (shouldBeFailedOnDiscovery(t, isDiscoverFull)) {
                                            failed[0].incrementAndGet();
                                            synchronized (firstFoundException) {
                                                if (firstFoundException[0] == null) {
                                                    firstFoundException[0] = t;
                                                }
                                            }
                                            progressListener.stop(Lang.get("services.tape.reason.transporter.connection.failed"));
                                        }
                                    } finally {
                                        // In full discovery, a drive goes back to the free queue
                                        // only when its task had a target slot and the drive is
                                        // now empty. Otherwise it counts as stuck. Simple
                                        // discovery records nothing, because it has no slot loop
                                        // that reads the queue.
                                        if (isDiscoverFull) {
                                            if (finalSlot != null) {
                                                TapeLibraryDrive localDrive = gr.reattach(drive);

                                                if (localDrive.getInsertedCartridge() == null) {
                                                    synchronized (freeDrives) {
                                                        freeDrives.add(drive.getIndex());
                                                    }
                                                } else {
                                                    countStuckDrive.incrementAndGet();
                                                }
                                            } else {
                                                countStuckDrive.incrementAndGet();
                                            }
                                        }

                                        // Locks are released only after the free queue is updated,
                                        // and each finished task adds its share of progress
                                        // whether it succeeded or not.
                                        lockService.unlock(finalLocks);
                                        progressListener.report(actionTotalWeight.addAndGet(actionWeight));
                                    }
                                }
                        ));
                    } catch (RejectedExecutionException e) {
                        lockService.unlock(finalLocks);
                        throw e;
                    }
                } else {
                    // cleaning cartridge or no drive
                    countStuckDrive.incrementAndGet();
                }
            }

            // Slot cartridges are read only in full discovery, each by borrowing a free drive.
            if (isDiscoverFull) {
                for (TapeCartridge cartridge : needDiscoveredSlotList) {
                    final TapeCartridge localCartridge = gr.reattach(cartridge);

                    // Cleaning cartridges in slots are skipped without affecting the drive count.
                    if (localCartridge.isCleaningCartridge()) {
                        continue;
                    }

                    TapeLibrarySlot slot = gr.reattach(localCartridge.getLibrarySlot());
                    LockContainer lockSlot = tapeLibraryOperationService.lockExclusiveContainer(
                        slot, lockOwner, lockReason
                    );
                    // A slot locked by another operation is skipped, and the result of the lock
                    // request is passed to unlock before moving on.
                    if (lockSlot.notGranted()) {
                        alerter.l7info(
                            Options.prefixedBy(library, slot),
                            "services.tape.library.discover.slot.busy", tapeService.getLockedExclusiveReason(slot)
                        );
                        lockService.unlock(lockSlot);
                        continue;
                    }

                    TapeLibraryDrive drive = null;
                    LockContainer lockDrive = null;
                    // Waits for a drive to borrow. It takes the front of the free queue under its
                    // monitor, locks that drive and removes it from the queue. While the queue is
                    // empty it sleeps 5 seconds and retries. It gives up when the listener is
                    // stopped, or when every drive counts as stuck. For example, with 4 drives, 2
                    // busy and 2 left holding cartridges, the count reaches 4 and the loop ends
                    // with no drive.
                    while (true) {
                        if (countStuckDrive.intValue() < totalDriveSize) {
                            synchronized (freeDrives) {
                                if (freeDrives.size() > 0) {
                                    int driveIndex = freeDrives.getFirst();
                                    drive = tapeLibraryService.getDriveByIndex(library, driveIndex);
                                    // The drive is looked up by the index taken from the queue,
                                    // and the index is removed only after the lock call.
                                    lockDrive = tapeLibraryOperationService.lockExclusiveContainer(
                                        drive, lockOwner, lockReason
                                    );
                                    freeDrives.removeFirst();
                                    break;
                                }
                            }
                            if (drive != null) {
                                continue;
                            }
                            try {
                                // On interrupt, the slot lock and any drive lock are released
                                // before rethrowing. The outer finally still joins the queued
                                // tasks.
                                Thread.sleep(5000);
                            } catch (InterruptedException ie) {
                                lockService.unlock(LockContainer.mergeSuccessfulLocks(lockSlot, lockDrive));
                                throw ie;
                            }
                            if (progressListener.isStopped()) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    // A stop seen after waiting ends the whole slot loop, not just this cartridge,
                    // and releases whatever this iteration had locked.
                    if (progressListener.isStopped()) {
                        lockService.unlock(LockContainer.mergeSuccessfulLocks(lockSlot, lockDrive));
                        break;
                    }

                    // finalDrive is null when the wait gave up. The task then logs that no drive
                    // was free and returns without moving the cartridge.
                    final TapeLibraryDrive finalDrive = drive;
                    final LockContainer finalLockDrive = lockDrive;
                    final LockContainer finalLocks = LockContainer.mergeSuccessfulLocks(lockSlot, finalLockDrive);

                    final String taskName = Lang.get("services.tape.cartridge.discover.in.slot.task.name");
                    try {
                        discoveryTasks.add(taskExecutorService.queue(
                                taskName, BasicAccountInfo.createSystem(), factory -> {

                                    try {
                                        discoverCartridgeInSlot(
                                                pluginService, library, slot, finalDrive, localCartridge,
                                                errorAction, progressListener
                                        );
                                    } catch (Throwable t) {
                                        alerter.error(t);
                                        if (shouldBeFailedOnDiscovery(t, isDiscoverFull)) {
                                            failed[0].incrementAndGet();
                                            synchronized (firstFoundException) {
                                                if (firstFoundException[0] == null) {
                                                    firstFoundException[0] = t;
                                                }
                                            }
                                            progressListener.stop(Lang.get("services.tape.reason.transporter.connection.failed"));
                                        }
                                    } finally {
                                        // A borrowed drive goes back to the free queue only when
                                        // it is empty after the unload. A drive left holding a
                                        // cartridge counts as stuck from then on.
                                        if (finalDrive != null) {
                                            TapeLibraryDrive localDrive = gr.reattach(finalDrive);

                                            if (localDrive.getInsertedCartridge() == null) {
                                                synchronized (freeDrives) {
                                                    freeDrives.add(finalDrive.getIndex());
                                                }
                                            } else {
                                                countStuckDrive.incrementAndGet();
                                            }
                                        }

                                        lockService.unlock(finalLocks);
                                        progressListener.report(actionTotalWeight.addAndGet(actionWeight));
                                    }
                                }
                        ));
                    } catch (RejectedExecutionException e) {
                        lockService.unlock(finalLocks);
                        throw e;
                    }
                }
            }
        } finally {
            // Runs even when queueing throws, so the failure state below is read only after every
            // task has ended.
            awaitDiscoveryTasks(library, discoveryTasks);
        }

        // Only the first counted failure is rethrown, and the reload step is skipped. Later
        // failures were already logged inside their tasks.
        if (failed[0].get() > 0) {
            throw firstFoundException[0];
        }

        progressListener.report(75);

        // Load the cartridges that were in the drives before discovery back into them
        if (isDiscoverFull) {
            // Only full discovery moves cartridges out of drives into free slots. The drive task
            // records the drive as the previous container, and the slot task records the slot, so
            // cartridges that now sit in a slot and whose previous container resolves to a drive
            // are the ones to load back.
            alerter.l7info(
                    Options.prefixedBy(library),
                    "services.tape.library.discover.move.cartridges.to.original.locations"
            );
            // All cartridges of the library are scanned, not only the ones handled by this run's
            // tasks.
            List<TapeCartridge> cartridges = tapeCartridgeService.getByDevice(library);
            final List<TapeCartridge> loadCartridges = new ArrayList<>();

            for (TapeCartridge cartridge : cartridges) {
                if ((cartridge.getLibrarySlot() != null) &&
                        (cartridge.getPreviousContainerVid() != null)
                ) {
                    // The previous container is known only by its vid, so its type is resolved
                    // from the vid before comparing it with the drive class.
                    TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(cartridge.getPreviousContainerVid());

                    if (typeInfo.getClazz() == TapeLibraryDrive.class) {
                        // Cleaning cartridges are never loaded back into a drive. The log records
                        // each one that is skipped.
                        if (cartridge.isCleaningCartridge()) {
                            alerter.l7info(
                                    Options.prefixedBy(library),
                                    "services.tape.library.discover.do.not.load.cleaning", cartridge.toString()
                            );
                        } else {
                            loadCartridges.add(cartridge);
                        }
                    }
                }
            }

            if (!loadCartridges.isEmpty()) {
                for (TapeCartridge cartridge : loadCartridges) {
                    // A previous drive that no longer resolves is skipped, and the cartridge stays
                    // in its slot.
                    TapeLibraryDrive drive = InventoryUtils.get(gr, cartridge.getPreviousContainerVid());
                    if (drive == null) {
                        continue;
                    }
                    // The drive and the cartridge's current slot are locked for the move, and the
                    // locks are released in finally whether the load succeeds or not.
                    LockContainer lockDrive = tapeLibraryOperationService.lockExclusiveContainer(
                        drive, lockOwner, lockReason
                    );
                    LockContainer lockSlot = tapeLibraryOperationService.lockExclusiveContainer(
                        cartridge.getLibrarySlot(), lockOwner, lockReason
                    );
                    LockContainer finalLocks = LockContainer.mergeSuccessfulLocks(lockDrive, lockSlot);
                    try {
                        // The drive's desired flag is used, with null treated as false.
                        loadTapeCartridgeOperation.run(
                            LoadTapeCartridgeRequest.createRequestForDiscovery(
                                cartridge,
                                drive.getIndex(),
                                (drive.getDesired() != null) && drive.getDesired(),
                                errorAction,
                                progressListener
                            )
                        );
                    } catch (Throwable t) {
                        // A counted failure stops the listener and aborts the remaining loads. Any
                        // other error is dropped and the next cartridge is tried.
                        if (shouldBeFailedOnDiscovery(t, isDiscoverFull)) {
                            progressListener.stop(Lang.get("services.tape.reason.transporter.connection.failed"));
                            throw t;
                        }
                    } finally {
                        lockService.unlock(finalLocks);
                    }
                }
            }
        }

        // Reached only when discovery was not skipped and nothing failed.
        progressListener.report(100);
    }

    /**
     * Joins all submitted discovery tasks without a fixed wall-clock cap.
     * <p>
     * Each task is joined with a per-task heartbeat: every
     * {@link #DISCOVERY_TASK_JOIN_HEARTBEAT_SECONDS} a warning is emitted so an
     * operator can see which task is stuck, but the await itself continues
     * until the task completes or fails. An interrupt is remembered and
     * restored on the current thread once all tasks are joined.
     */
    private void awaitDiscoveryTasks(TapeLibrary library, List<TaskFuture> discoveryTasks) {
        // With no tasks queued, nothing is logged and nothing is waited on.
        if (discoveryTasks.isEmpty()) {
            return;
        }
        alerter.l7info(
            Options.prefixedBy(library),
            "services.tape.library.discover.await.start", discoveryTasks.size()
        );

        boolean interrupted = false;
        int completed = 0;
        for (TaskFuture discoveryTask : discoveryTasks) {
            boolean done = false;
            while (!done) {
                try {
                    // Each get waits at most DISCOVERY_TASK_JOIN_HEARTBEAT_SECONDS, which is 300
                    // seconds. On timeout the same task is joined again after a heartbeat, so a
                    // task running 12 minutes produces two heartbeats.
                    discoveryTask.getFuture().get(
                        DISCOVERY_TASK_JOIN_HEARTBEAT_SECONDS, TimeUnit.SECONDS
                    );
                    done = true;
                } catch (TimeoutException e) {
                    // still running — log heartbeat and re-join
                    alerter.l7warn(
                        Options.prefixedBy(library),
                        "services.tape.library.discover.await.heartbeat", discoveryTask.getTaskUuid()
                    );
                } catch (InterruptedException e) {
                    // Future.get clears the interrupt status when it throws InterruptedException.
                    // The loop then joins the same task again, and the flag is restored once every
                    // task is joined.
                    interrupted = true;
                } catch (ExecutionException | RuntimeException t) {
                    alerter.l7error(
                        Options.prefixedBy(library),
                        "services.tape.library.discover.await.task.error", discoveryTask.getTaskUuid()
                    );
                    alerter.error(t);
                    done = true;
                }
            }
            // Counts failed tasks too, so the closing log reports every queued task as completed.
            completed++;
        }

        alerter.l7info(
            Options.prefixedBy(library),
            "services.tape.library.discover.await.done", completed, discoveryTasks.size()
        );
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Reads the header of a cartridge already in a drive and reconciles its identity by the UUID
     * the drive reports. If a target slot was reserved it then unloads the cartridge there,
     * otherwise the cartridge stays in the drive. The finally records the drive as the cartridge's
     * previous container on every exit, including early returns and exceptions, which the reload
     * step in doDiscoverCartridgesInLibrary depends on.
     */
    private void discoverCartridgeInDrive(
        com.company.product.api.plugin.features.tape.library.TapeLibraryService service,
        TapeLibrary library, TapeLibraryDrive drive,
        @N TapeLibrarySlot slot, TapeCartridge cartridge, ErrorInfoRequest.ACTION errorAction, ProgressListener pl
    ) throws Throwable {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();

        // Resolved up front because the record-dropping branch below needs it. A library without a
        // default offline location passes null.
        TapeLocation defaultOfflineLocation = library.getDefaultOfflineLocation() == null
            ? null
            : gr.reattach(library.getDefaultOfflineLocation());

        // attach the device id into his own session
        library = gr.reattach(library);
        try {
            alerter.l7info(
                Options.prefixedBy(library, drive, slot),
                "services.tape.library.discover.drive.start", StringUtils.toString(cartridge)
            );

            // Checked before any device call, so a failure in another task stops this one without
            // touching the drive.
            if (pl.isStopped()) {
                alerter.l7info(
                    Options.prefixedBy(library, drive, slot),
                    "services.tape.library.discover.drive.stopped", pl.getFirstStoppedReason()
                );
                return;
            }

            GetDriveInfoResponse driveInfo = null;
            try {
                // Errors from the drive info call are logged with the cartridge and rethrown for
                // the task body to classify.
                driveInfo = tapeLibraryService.getDriveInfo(service, library, drive, slot, pl);
            } catch (Throwable t) {
                alerter.l7info(
                    Options.prefixedBy(library, drive, slot),
                    "services.tape.library.discover.drive.getdriveinfo.failed", cartridge.toShortString()
                );
                alerter.error(t);
                throw t;
            }

            // An empty drive throws TapeLibraryDriveEmptyException, which
            // shouldBeFailedOnDiscovery always counts as a failure.
            if (tapeCartridgeDiscoverService.isEmptyDrive(driveInfo.getCartridge())) {
                alerter.l7info(
                    Options.prefixedBy(library, drive, slot),
                    "services.tape.library.discover.drive.getdriveinfo.empty"
                );
                throw new TapeLibraryDriveEmptyException(
                    Lang.get("services.tape.library.discover.drive.getdriveinfo.empty")
                );
            }
            // Checked against the stored record's status after the drive info call. A cleaning
            // cartridge returns here without a header update or an unload.
            if (cartridge.getStatus() == TapeCartridge.TAPE_CARTRIDGE_STATUS.CLEANING) {
                // clean process
                alerter.l7info(
                    Options.prefixedBy(library, drive, slot),
                    "services.tape.library.discover.drive.in.clean.action", drive.getIndex(), library.getName()
                );
                return;
            }

            String cartridgeUuid = driveInfo.getCartridge().getIdentifier().getUuid();

            // A reported UUID takes the identity path. Without one, only the header of the current
            // record is updated.
            if (cartridgeUuid != null) {
                alerter.l7info(
                    Options.prefixedBy(library, drive, slot),
                    "services.tape.library.discover.drive.found.cartridge.with.uuid", cartridgeUuid
                );
                // The duplicate-UUID check, the lookup and any re-linking run while holding LOCK,
                // so concurrent tasks handle one UUID at a time.
                synchronized (LOCK) {
                    tapeCartridgeDiscoverService.checkDuplicatedItem(
                        TapeCartridgeDuplicatedException.TYPE.UUID, drive, cartridgeUuid, null
                    );
                    TapeCartridge existedCartridge = tapeCartridgeService.getByUuid(cartridgeUuid);
                    if (existedCartridge != null) {
                        alerter.l7info(
                                Options.prefixedBy(library, drive, slot),
                                "services.tape.library.discover.drive.found.cartridge",
                                cartridgeUuid, StringUtils.toString(existedCartridge)
                        );

                        // For example, suppose the drive reports UUID U for record A, but U
                        // belongs to record B. If another slot or drive still holds B, the
                        // crosstalk is only logged. Otherwise A is removed or marked offline, B is
                        // ejected from its old link and inserted into this drive with A's barcode.
                        // When A and B are the same record, only its header is updated.
                        if (!existedCartridge.getId().equals(cartridge.getId())) {
                            // The drive reports a UUID for a cartridge that is registered elsewhere.
                            // If another container still holds that cartridge, only warn about the
                            // identity crosstalk and leave both records as they are.
                            TapeCartridgeContainer holder = tapeLibraryService.getContainerByInsertedCartridge(existedCartridge);
                            if (isHeldElsewhere(holder, drive)) {
                                alerter.l7warn(
                                    Options.prefixedBy(library, drive, slot),
                                    "services.tape.library.discover.drive.identity.crosstalk",
                                    cartridgeUuid,
                                    existedCartridge.toShortString(),
                                    StringUtils.toString(holder)
                                );
                            } else {
                                // the known cartridge has moved into this drive: drop the current
                                // record and insert the known one into the drive with its barcode
                                String barcode = cartridge.getBarcode();
                                // The barcode is read before the record is removed, so the known
                                // cartridge can take it over.
                                tapeCartridgeService.removeOrMarkAsOffline(cartridge, defaultOfflineLocation);

                                // cut its link and insert it into the new container
                                tapeCartridgeService.ejectCartridgeOutContainer(existedCartridge);
                                cartridge = tapeCartridgeDiscoverService.insertCartridgeIntoContainer(
                                    existedCartridge, barcode, drive, drive
                                );
                            }
                        } else {
                            // read and update MAM header for the existing cartridge
                            cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(
                                existedCartridge,
                                driveInfo.getCartridge()
                            );
                        }
                    } else {
                        alerter.l7info(
                            Options.prefixedBy(library, drive, slot),
                            "services.tape.library.discover.drive.not.found.cartridge", cartridgeUuid
                        );
                        // read and update MAM header for the existing cartridge
                        cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(
                            cartridge,
                            driveInfo.getCartridge()
                        );
                    }
                }
            } else {
                alerter.l7info(
                    Options.prefixedBy(library, drive, slot),
                    "services.tape.library.discover.drive.found.cartride.without.uuid"
                );

                cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(
                    cartridge,
                    driveInfo.getCartridge()
                );
            }

            // push the cartridge back to the native slot
            if (slot == null) {
                // no slot to return the cartridge to; it stays in the drive
                return;
            }

            // The cartridge is unloaded into the reserved free slot with the slot's desired flag,
            // and the unload runs only while the listener is not stopped. A stopped listener
            // leaves the cartridge in the drive, and the drive is later counted as stuck.
            if (!pl.isStopped()) {
                unloadTapeCartridgeOperation.run(
                        UnloadTapeCartridgeRequest.createRequestForDiscovery(
                                cartridge, slot,
                                slot.getDesired(), errorAction,
                                pl
                        )
                );
                cartridge = gr.reattach(cartridge);
            } else {
                alerter.l7info(
                    Options.prefixedBy(library, drive, slot),
                    "services.tape.library.discover.drive.stopped", pl.getFirstStoppedReason()
                );
            }
        } finally {
            // update cartridge's metadata
            tapeCartridgeService.updatePreviousContainer(cartridge, drive);

            // Elapsed time is logged in whole seconds. For example, a task that ran two minutes
            // and five seconds logs 125.
            DateTime finishDate = DatetimeUtils.getCurrentDatetime();
            alerter.l7info(
                Options.prefixedBy(library, drive, slot),
                "services.tape.library.discover.drive.finished",
                Seconds.secondsBetween(startDate, finishDate).getSeconds(),
                StringUtils.toString(cartridge)
            );
        }
    }

    /**
     * Reads the header of a cartridge in a slot by loading it into the borrowed drive, reconciles
     * its identity by the reported UUID, then unloads it. A normal slot gets the cartridge back;
     * any other slot type unloads without a target slot. The finally records the slot as the
     * previous container on every exit, so the reload step never picks these cartridges.
     */
    private void discoverCartridgeInSlot(
        com.company.product.api.plugin.features.tape.library.TapeLibraryService service,
        TapeLibrary library, TapeLibrarySlot slot, @N TapeLibraryDrive drive,
        TapeCartridge cartridge, ErrorInfoRequest.ACTION errorAction, ProgressListener pl
    ) throws Throwable {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();

        // Needed only when a record is dropped in favour of the one matching the reported UUID.
        TapeLocation defaultOfflineLocation = library.getDefaultOfflineLocation() == null
            ? null
            : gr.reattach(library.getDefaultOfflineLocation());

        try {
            alerter.l7info(
                Options.prefixedBy(library, drive, slot),
                "services.tape.library.discover.slot.start", StringUtils.toString(cartridge)
            );

            if (pl.isStopped()) {
                alerter.l7info(
                    Options.prefixedBy(library, drive, slot),
                    "services.tape.library.discover.slot.stopped", pl.getFirstStoppedReason()
                );
                return;
            }

            // A null drive means the wait loop found no free drive. The method returns before
            // moving anything, and the finally still records the slot.
            if (drive == null) {
                alerter.l7info(
                    Options.prefixedBy(library, slot),
                    "services.tape.library.discover.slot.no.drive"
                );
                return;
            }

            // push this cartridge into the drive
            loadTapeCartridgeOperation.run(
                LoadTapeCartridgeRequest.createRequestForDiscovery(
                    cartridge,
                    drive.getIndex(),
                    (drive.getDesired() != null) && drive.getDesired(),
                    errorAction,
                    pl
                )
            );
            // The listener is checked again after the load, so a stop during the load skips the
            // header read and leaves the cartridge in the drive.
            cartridge = gr.reattach(cartridge);

            if (pl.isStopped()) {
                alerter.l7info(
                    Options.prefixedBy(library, drive, slot),
                    "services.tape.library.discover.slot.stopped", pl.getFirstStoppedReason()
                );
                return;
            }

            GetDriveInfoResponse driveInfoRes = null;
            try {
                driveInfoRes = tapeLibraryService.getDriveInfo(service, library, drive, slot, pl);
            } catch (Throwable t) {
                alerter.l7info(
                    Options.prefixedBy(library, drive, slot),
                    "services.tape.library.discover.drive.getdriveinfo.failed", cartridge.toShortString()
                );
                alerter.error(t);
                throw t;
            }

            if (tapeCartridgeDiscoverService.isEmptyDrive(driveInfoRes.getCartridge())) {
                alerter.l7info(
                    Options.prefixedBy(library, slot, drive),
                    "services.tape.library.discover.slot.getdriveinfo.empty"
                );
                throw new TapeLibraryDriveEmptyException(Lang.get("services.tape.library.discover.drive.getdriveinfo.empty"));
            }

            String uuid = driveInfoRes.getCartridge().getIdentifier().getUuid();

            // Null and empty UUIDs both go to the branch without a UUID, which only updates the
            // header.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(uuid)) {
                alerter.l7info(
                    Options.prefixedBy(library, slot, drive),
                    "services.tape.library.discover.slot.getdriveinfo.found.cartridge.with.uuid", uuid
                );
                // Same serialized identity handling as in discoverCartridgeInDrive, keyed by the
                // borrowed drive.
                synchronized (LOCK) {
                    tapeCartridgeDiscoverService.checkDuplicatedItem(
                            TapeCartridgeDuplicatedException.TYPE.UUID, drive, uuid, null
                    );
                    TapeCartridge existedCartridge = tapeCartridgeService.getByUuid(uuid);

                    if (existedCartridge != null) {
                        alerter.l7info(
                                Options.prefixedBy(library, slot, drive),
                                "services.tape.library.discover.slot.getdriveinfo.found.cartridge",
                                uuid, StringUtils.toString(existedCartridge)
                        );

                        if (!existedCartridge.getId().equals(cartridge.getId())) {
                            // The reported UUID belongs to another cartridge record. If a different
                            // container still holds it, only warn about the identity crosstalk.
                            TapeCartridgeContainer holder = tapeLibraryService.getContainerByInsertedCartridge(existedCartridge);
                            if (isHeldElsewhere(holder, drive)) {
                                alerter.l7warn(
                                    Options.prefixedBy(library, slot, drive),
                                    "services.tape.library.discover.drive.identity.crosstalk",
                                    uuid,
                                    existedCartridge.toShortString(),
                                    StringUtils.toString(holder)
                                );
                            } else {
                                // the known cartridge has moved: drop the current record and
                                // insert the known one into the drive with its barcode
                                String barcode = cartridge.getBarcode();
                                tapeCartridgeService.removeOrMarkAsOffline(cartridge, defaultOfflineLocation);

                                tapeCartridgeService.ejectCartridgeOutContainer(existedCartridge);
                                cartridge = tapeCartridgeDiscoverService.insertCartridgeIntoContainer(
                                    existedCartridge, barcode, drive, drive
                                );
                            }
                        } else {
                            // read and update MAM header for the existing cartridge
                            cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(
                                existedCartridge,
                                driveInfoRes.getCartridge()
                            );
                        }
                    } else {
                        alerter.l7info(
                            Options.prefixedBy(library, drive, slot),
                            "services.tape.library.discover.drive.not.found.cartridge", uuid
                        );
                        // read and update MAM header for the existing cartridge
                        cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(
                            cartridge,
                            driveInfoRes.getCartridge()
                        );
                    }
                }
            } else {
                alerter.l7info(
                    Options.prefixedBy(library, slot, drive),
                    "services.tape.library.discover.slot.getdriveinfo.found.cartridge.without.uuid"
                );
                // read and update MAM header for the existing cartridge
                cartridge = tapeCartridgeDiscoverService.updateCartridgeHeader(
                    cartridge,
                    driveInfoRes.getCartridge()
                );
            }

            // A stop seen here leaves the cartridge in the drive. The task's finally then counts
            // the drive as stuck because it is not empty.
            if (pl.isStopped()) {
                alerter.l7info(
                    Options.prefixedBy(library, drive, slot),
                    "services.tape.library.discover.slot.stopped", pl.getFirstStoppedReason()
                );
                return;
            }

            // Only normal slots take the cartridge back. Other slot types unload with a null
            // target.
            if (TapeLibrarySlot.TYPE.NORMAL_SLOT == slot.getType()) {
                // push the cartridge back to the native slot
                unloadTapeCartridgeOperation.run(
                        UnloadTapeCartridgeRequest.createRequestForDiscovery(
                                cartridge, slot,
                                slot.getDesired(), errorAction,
                                pl
                        )
                );
            } else {
                alerter.l7info(
                        Options.prefixedBy(library, slot, drive),
                        "services.tape.library.discover.slot.mail");
                // not a normal slot: unload without a target slot
                unloadTapeCartridgeOperation.run(
                        UnloadTapeCartridgeRequest.createRequestForDiscovery(
                                cartridge, null,
                                slot.getDesired(), errorAction,
                                pl
                        )
                );
            }
            cartridge = gr.reattach(cartridge);
        } finally {
            // Runs on every exit, so even a skipped or failed read records the slot.
            tapeCartridgeService.updatePreviousContainer(cartridge, slot);

            DateTime finishDate = DatetimeUtils.getCurrentDatetime();
            alerter.l7info(
                Options.prefixedBy(library, slot, drive),
                "services.tape.library.discover.slot.finished",
                Seconds.secondsBetween(startDate, finishDate).getSeconds(),
                StringUtils.toString(cartridge)
            );
        }
    }

    /**
     * Creation path with non-desired values. It detaches and attaches through the plugin, saves
     * the slots from the attach response without comparing them, and runs full discovery with the
     * CREATE error action in the 20..100 progress range.
     */
    protected void addTapeLibrary(TapeLibrary library, ProgressListener progressListener) throws Throwable {
        library = gr.reattach(library);
        boolean desiredValue = false;

        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService =
            tapeLibraryPluginService.getPluginTapeLibraryService(
                library.getId(), desiredValue, true
            );
        final AttachLibraryResponse response = attach(library, progressListener, pluginService);

        // Slots are saved directly from the attach response. Unlike attachTapeLibrary, the stored
        // layout is not compared first.
        tapeLibraryService.saveSlots(response.getSlots(), library, desiredValue);

        // Re-attach the device id
        library = gr.reattach(library);
        progressListener.report(20);

        doDiscoverCartridgesInLibrary(
            true, library, response, pluginService,
            progressListener.withSpan(20, 100), desiredValue,
            ErrorInfoRequest.ACTION.CREATE
        );
    }

    /**
     * Attach path for an existing library. With useDesiredValues the reported slots are first
     * saved as desired slots. handleChangedSlots then compares the reported slots with the stored
     * non-desired ones and rebuilds those when they differ. Full discovery follows with the ATTACH
     * error action.
     */
    protected void attachTapeLibrary(TapeLibrary library, ProgressListener progressListener, boolean useDesiredValues) throws Throwable {
        library = gr.reattach(library);

        final com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService =
            tapeLibraryPluginService.getPluginTapeLibraryService(
                library.getId(), useDesiredValues, true
            );

        final AttachLibraryResponse response = attach(library, progressListener, pluginService);

        if (useDesiredValues) {
            tapeLibraryService.saveSlots(response.getSlots(), library, true);

            // Re-attach the device id
            library = gr.reattach(library);
        }

        progressListener.report(20);
        // Runs for both values of useDesiredValues, and always compares against the stored
        // non-desired slots.
        handleChangedSlots(library, response);

        // Re-attach the device id
        library = gr.reattach(library);

        doDiscoverCartridgesInLibrary(
            true, library, response, pluginService,
            progressListener.withSpan(20, 100), useDesiredValues,
            ErrorInfoRequest.ACTION.ATTACH
        );
    }

    /**
     * Best-effort detach before each attach. Any Throwable is logged with its description and
     * dropped, so the attach that follows always goes ahead. A null listener just leaves progress
     * unreported.
     */
    private void detachBeforeAttach(
        final TapeLibrary library,
        ProgressListener progressListener,
        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService
    ) {
        try {
            DetachLibraryRequest detachRequest = new DetachLibraryRequest();
            if (progressListener != null) {
                detachRequest.setProgressListener(progressListener::report);
            }

            alerter.l7info(
                Options.prefixedBy(library),
                "services.tape.library.detach.before.attach.requests"
            );
            pluginService.detach(detachRequest);

            alerter.l7info(
                Options.prefixedBy(library),
                "services.tape.library.detached"
            );
        } catch (Throwable detachFailure) {
            alerter.l7info(
                Options.prefixedBy(library),
                "services.tape.library.detach.failed", Utils.getDescription(detachFailure)
            );
        }
    }

    /**
     * Sends a detach and then an attach to the plugin, and returns the response only if
     * assertResponseOk accepts it. Otherwise a TapeException propagates and nothing is logged as
     * the response.
     */
    private AttachLibraryResponse attach(
        TapeLibrary library, ProgressListener progressListener,
        com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService
    ) throws TapeException {
        detachBeforeAttach(library, progressListener, pluginService);

        AttachLibraryRequest request = new AttachLibraryRequest();
        request.setProgressListener(progressListener::report);

        alerter.l7info(
            Options.prefixedBy(library),
            "services.tape.library.attach.request", StringUtils.toString(request)
        );
        AttachLibraryResponse response = pluginService.attach(request);
        tapeLibraryExceptionProcessingService.assertResponseOk(response);

        alerter.l7info(
            Options.prefixedBy(library),
            "services.tape.library.attach.response", StringUtils.toString(response)
        );
        return response;
    }

    /**
     * The cartridge update runs only after the physical detach returns. A failing detach skips it.
     */
    protected void detachTapeLibrary(final TapeLibrary library, ProgressListener progressListener) throws Throwable {
        doDetachPhysicalTapeLibrary(library, progressListener);
        // native inventory location should be updated
        tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(library);
    }

    /**
     * Unlike detachBeforeAttach, failures propagate to the caller. The plugin service is obtained
     * with non-desired values, and a null listener is allowed.
     */
    protected void doDetachPhysicalTapeLibrary(final TapeLibrary library, ProgressListener progressListener) throws Throwable {
        DetachLibraryRequest detachRequest = new DetachLibraryRequest();
        if (progressListener != null) {
            detachRequest.setProgressListener(progressListener::report);
        }

        tapeLibraryPluginService.getPluginTapeLibraryService(library.getId(), false, true).detach(detachRequest);

        alerter.l7info(
            Options.prefixedBy(library),
            "services.tape.library.detached"
        );
    }

    /**
     * Bundles the error with the job, the library and its assigned transporter, the source and
     * target containers, the cartridge and the action, and lets the exception processing service
     * build the error details.
     */
    protected ErrorInfoResponse getErrorInfo(
        Throwable t, @N Job job, TapeLibrary library,
        @N TapeLibraryCartridgeContainer fromContainer, @N TapeLibraryCartridgeContainer toContainer,
        @N TapeCartridge cartridge, ErrorInfoRequest.ACTION action
    ) {
        ErrorInfoRequest request = new ErrorInfoRequest(
            t, job, library, library.getAssignedTransporter(), fromContainer, toContainer, cartridge, action
        );
        return tapeLibraryExceptionProcessingService.getErrorInfo(request);
    }

    private LockOwner getDiscoverLockOwner(boolean isFullDiscover) {
        // The full or simple label becomes the owner of every lock discovery takes, so a busy log
        // names which kind of discovery holds the container.
        return tapeLibraryOperationService.toLockOwner(isFullDiscover ?
            Lang.get("services.tape.library.discover.full.lock.owner") :
            Lang.get("services.tape.library.discover.simple.lock.owner")
        );
    }

    /**
     * Decides whether an error from a discovery step fails the whole discovery. TapeExceptions are
     * judged by their reason, and a move exception is judged by its cause when that cause is a
     * TapeException. Cleaning-required, empty-drive and duplicate-cartridge exceptions always
     * fail. For example, a move exception caused by a TAPE_MEDIUM_ERROR fails, while an unrelated
     * runtime error returns false and is only logged.
     */
    protected boolean shouldBeFailedOnDiscovery(Throwable t, boolean isDiscoverFull) {
        if (t instanceof TapeException) {
            return shouldBeFailedOnDiscovery((TapeException) t, isDiscoverFull);
        }
        if (t instanceof TapeLibraryMoveCartridgeException) {
            if (t.getCause() instanceof TapeException) {
                return shouldBeFailedOnDiscovery((TapeException) t.getCause(), isDiscoverFull);
            }
        }
        if (t instanceof TapeDriveRequireCleaningException) {
            return true;
        }
        if (t instanceof TapeLibraryDriveEmptyException) {
            return true;
        }
        if (t instanceof TapeCartridgeDuplicatedException) {
            return true;
        }
        return false;
    }

    /**
     * Fails on any reason in the fixed set. Full discovery also fails on TAPE_DRIVE_BUSY, so a
     * busy drive fails a full discovery but not a simple one.
     */
    protected boolean shouldBeFailedOnDiscovery(TapeException te, boolean isDiscoverFull) {
        Set<TapeConstants.REASON> failedReasons = CollectionUtils.set(
            TapeConstants.REASON.GENERIC_ERROR,
            TapeConstants.REASON.INCORRECT_ARGUMENT,
            TapeConstants.REASON.TRANSPORTER_UNAVAILABLE,
            TapeConstants.REASON.TAPE_DEVICE_IO_ERROR,
            TapeConstants.REASON.TAPE_DEVICE_HARDWARE_ERROR,
            TapeConstants.REASON.TAPE_MEDIUM_ERROR,
            TapeConstants.REASON.TAPE_DEVICE_INTERFACE_ERROR,
            TapeConstants.REASON.TAPE_DEVICE_NOT_OPENED,
            TapeConstants.REASON.ACCESS_DENIED,
            TapeConstants.REASON.TAPE_BAD_MEDIA_CHANGER,
            TapeConstants.REASON.DEVICE_REQUIRES_CLEANING,
            TapeConstants.REASON.TAPE_MEDIA_DEVICE_BUSY,
            TapeConstants.REASON.UNABLE_TO_REWIND,
            TapeConstants.REASON.INTERNAL_ERROR
        );
        if (isDiscoverFull) {
            failedReasons.add(TapeConstants.REASON.TAPE_DRIVE_BUSY);
        }
        return failedReasons.contains(te.getReason());
    }

    /**
     * Tries a silent unload of the cartridge to restoreTarget for the given error action. It
     * returns true when the unload finishes, and false after logging the restore failure and the
     * error when anything is thrown.
     */
    protected boolean restoreCartridgeAfterFailure(
        TapeLibrary library, @N TapeLibraryDrive drive, TapeCartridge cartridge,
        @N TapeLibrarySlot restoreTarget, ErrorInfoRequest.ACTION errorAction
    ) {
        try {
            UnloadTapeCartridgeRequest request = UnloadTapeCartridgeRequest.createRequestForOperation(
                cartridge, restoreTarget, errorAction
            );

            request.setSilent(true);

            unloadTapeCartridgeOperation.run(request);
            return true;
        } catch (Throwable t) {
            alerter.l7warn(
                Options.prefixedBy(library, drive, cartridge),
                "services.tape.cartridge.restore.failed", cartridge.toShortString()
            );
            alerter.error(t);
        }
        return false;
    }

    /**
     * Returns true when {@code holder} is a container of a different kind or a different
     * object than {@code drive}, i.e. another container still holds the cartridge record.
     */
    private boolean isHeldElsewhere(@N TapeCartridgeContainer holder, TapeLibraryDrive drive) {
        // With no holder, the known cartridge counts as free, so discovery moves it into the
        // reporting drive.
        if (holder == null) {
            return false;
        }
        if (!(holder instanceof TapeLibraryDrive)) {
            return true;
        }
        // A drive holder counts as elsewhere only when its id differs from the reporting drive's
        // id.
        return !((TapeLibraryDrive) holder).getId().equals(drive.getId());
    }
}
