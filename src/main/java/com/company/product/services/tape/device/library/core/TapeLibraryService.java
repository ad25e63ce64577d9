package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeCalibrationRetry;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.AbstractTapeDeviceService;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.call.AttachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.ChangeSlotTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.CleanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.CreateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DetachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverAllTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.InitTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.RemoveTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UpdateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.AbstractTapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryMailSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.device.library.core.operation.AttachTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.ChangeSlotTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.CleanTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.DetachTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.DiscoverAllTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.DiscoverTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.EraseTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.InitTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.LoadTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.ManageTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.RemoveTapeLibraryOperation;
import com.company.product.services.tape.device.library.core.operation.ScanTapeCartridgeOperation;
import com.company.product.services.tape.device.library.core.operation.UnloadTapeCartridgeOperation;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.call.StopAllResponse;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TapeLibraryService extends AbstractTapeDeviceService {

    /**
     * Timeout and poll interval for the calibration retry in getDriveInfo. 90 / 15 = 6 intervals
     * of 15 seconds fit in the timeout.
     */
    private static final int DISCOVERY_DRIVE_READY_TIMEOUT_SEC = 90;
    /**
     * Also shown in the calibrating log message as the wait in seconds.
     */
    private static final int DISCOVERY_DRIVE_READY_POLL_INTERVAL_SEC = 15;

    @Autowired
    private ManageTapeLibraryOperation manageTapeLibraryOperation;
    @Autowired
    protected TapeLibraryOperationService tapeLibraryOperationService;
    @Autowired
    private TapeLibraryPluginService tapeLibraryPluginService;
    @Autowired
    private AttachTapeLibraryOperation attachTapeLibraryOperation;
    @Autowired
    private DetachTapeLibraryOperation detachTapeLibraryOperation;
    @Autowired
    private DiscoverTapeLibraryOperation discoverTapeLibraryOperation;
    @Autowired
    private DiscoverAllTapeLibraryOperation discoverAllTapeLibraryOperation;
    @Autowired
    private RemoveTapeLibraryOperation removeTapeLibraryOperation;
    @Autowired
    private ScanTapeCartridgeOperation scanTapeCartridgeOperation;
    @Autowired
    private ChangeSlotTapeCartridgeOperation changeSlotTapeCartridgeOperation;
    @Autowired
    private LoadTapeCartridgeOperation loadTapeCartridgeOperation;
    @Autowired
    private UnloadTapeCartridgeOperation unloadTapeCartridgeOperation;
    @Autowired
    private EraseTapeCartridgeOperation eraseTapeCartridgeOperation;
    @Autowired
    private InitTapeCartridgeOperation initTapeCartridgeOperation;
    @Autowired
    private CleanTapeCartridgeOperation cleanTapeCartridgeOperation;

    /**
     * Every queued task runs under the system account whatever the caller is. The task name is a
     * localized message key.
     */
    private void enqueue(final String taskNameKey, final TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), closure);
    }

    /**
     * Resolve drives after all their parents (tape devices) are resolved. Should be invoked on tenant enable to fix
     * inconsistencies such as drives without a library or the same cartridge inserted into several drives.
     *
     * @throws TapeLibraryServiceException
     */
    @Transactional
    public void resolveDrivesOnTenantAfterEnable() throws TapeLibraryServiceException {
        // Orphan rows are removed before the per-library pass, so that pass only sees drives that
        // belong to a library. Both the desired and the non-desired orphan lists are removed,
        // because getDrives filters on the desired flag.
        try {
            alerter.l7info("services.tape.library.resolve.drives");
            // remove drives not assigned to any library
            List<TapeLibraryDrive> removeDrives = getDrives(null, false);
            gr.remove(removeDrives);
            // remove desired drives not assigned to any library
            List<TapeLibraryDrive> desiredRemoveDrives = getDrives(null, true);
            gr.remove(desiredRemoveDrives);
            // clear cartridges that are inserted into more than one drive of a library
            List<TapeLibrary> libraries = gr.getAll(TapeLibrary.class);
            for (TapeLibrary library : libraries) {
                // Only non-desired drives are checked for duplicates; desired drives keep their
                // cartridges.
                List<TapeLibraryDrive> drives = getDrives(library, false);
                List<TapeLibraryDrive> emptyDrives = new ArrayList<>();
                Set<Long> cartridgeIdSet = new HashSet<>();
                // getDrives returns drives in ascending index order, so the lowest-index drive
                // keeps a duplicated cartridge. Example: drives 0, 1 and 2 with cartridge 7 in
                // drives 0 and 2 leaves drive 0 holding it and empties drive 2.
                for (TapeLibraryDrive drive : drives) {
                    // the same cartridge is already inserted in another drive, so this drive gets emptied
                    if (drive.getInsertedCartridge() != null) {
                        if (cartridgeIdSet.contains(drive.getInsertedCartridge().getId())) {
                            emptyDrives.add(drive);
                        } else {
                            cartridgeIdSet.add(drive.getInsertedCartridge().getId());
                        }
                    }
                }
                // Nothing is saved for a library without duplicates.
                if (!emptyDrives.isEmpty()) {
                    emptyDrives.forEach(tapeLibraryDrive -> tapeLibraryDrive.setInsertedCartridge(null));
                    gr.save(emptyDrives);
                }
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Resolve slots after all their parents (tape devices) are resolved. Should be invoked on tenant enable to fix
     * inconsistencies such as slots without a library or the same cartridge inserted into several slots.
     *
     * @throws TapeLibraryServiceException
     */
    @Transactional
    public void resolveSlotsOnTenantAfterEnable() throws TapeLibraryServiceException {
        // Same order and rules as the drive resolution: orphans are removed first, then within a
        // library the lowest-index slot keeps a duplicated cartridge.
        try {
            alerter.l7info("services.tape.library.resolve.slots");
            // remove slots not assigned to any library
            List<TapeLibrarySlot> removeSlots = getSlots(null, false);
            gr.remove(removeSlots);
            // remove desired slots not assigned to any library
            List<TapeLibrarySlot> desiredRemoveSlots = getSlots(null, true);
            gr.remove(desiredRemoveSlots);
            // clear cartridges that are inserted into more than one slot of a library
            List<TapeLibrary> libraries = gr.getAll(TapeLibrary.class);
            for (TapeLibrary library : libraries) {
                List<TapeLibrarySlot> slots = getSlots(library, false);
                List<TapeLibrarySlot> emptySlots = new ArrayList<>();
                Set<Long> cartridgeIdSet = new HashSet<>();
                // Slots come back in ascending index order, so for cartridge 4 in slots 2 and 5,
                // slot 5 is emptied.
                for (TapeLibrarySlot slot : slots) {
                    // the same cartridge is already inserted in another slot, so this slot gets emptied
                    if (slot.getInsertedCartridge() != null) {
                        if (cartridgeIdSet.contains(slot.getInsertedCartridge().getId())) {
                            emptySlots.add(slot);
                        } else {
                            cartridgeIdSet.add(slot.getInsertedCartridge().getId());
                        }
                    }
                }
                if (!emptySlots.isEmpty()) {
                    emptySlots.forEach(emptySlot -> emptySlot.setInsertedCartridge(null));
                    gr.save(emptySlots);
                }
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Reattach libraries after tenant enable. Attached libraries that are updating or need a refresh get a full
     * discovery.
     *
     * @param reason
     */
    public void reattachTapeLibraries(MultitenancyConstants.STATE_CHANGE_REASON reason) {
        // Each library is handled on its own. Attach and discovery failures are logged and the
        // loop continues with the next library.
        List<TapeLibrary> libraries = gr.getAll(TapeLibrary.class);
        for (TapeLibrary tapeLibrary : libraries) {
            if (canReattach(tapeLibrary, reason)) {
                StateInfo.DETACH_REASON detachReason = tapeLibrary.getStateInfo().getDetachReason();
                alerter.l7info("services.tape.library.attach.on.tenant.enabled", tapeLibrary);
                if (!tapeLibrary.getStateInfo().getAttached()) {
                    // attach libraries that were not detached by the user
                    if (StateInfo.DETACH_REASON.USER != detachReason) {
                        try {
                            // Started with the SYSTEM initiator; it runs synchronously unless the
                            // request is flagged async.
                            AttachTapeLibraryRequest attachTapeLibraryRequest = (AttachTapeLibraryRequest) new AttachTapeLibraryRequest().setTapeLibrary(tapeLibrary).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                            attach(attachTapeLibraryRequest);
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                } else {
                    // run a full discovery if the library is updating or its cartridges need a refresh
                    boolean doRefresh = false;
                    try {
                        // Evaluated inside the try, so a failing needToRefresh is logged like a
                        // failing discovery.
                        doRefresh = StateInfo.STATUS.UPDATING == tapeLibrary.getStateInfo().getStatus() || 
                                tapeCartridgeService.needToRefresh(tapeLibrary);
                        if (doRefresh) {
                            DiscoverTapeLibraryRequest discoverRequst = new DiscoverTapeLibraryRequest().setTapeLibrary(tapeLibrary).setType(DiscoverTapeLibraryRequest.TYPE.FULL);
                            discoverRequst.setIgnoreDetached(true);
                            // Queued, so the enable path does not wait for a full discovery of
                            // each attached library.
                            discoverRequst.setAsync(true);
                            discover(discoverRequst);
                        }
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                }
            }
        }
    }

    /**
     * Perform disable of library model for tenant. Running library and cartridge operations are stopped, all
     * libraries are detached and the tenant plugin services are removed.
     *
     * @param request information about tenant request
     * @throws TapeLibraryServiceException
     */
    public void processOnTenantDisable(final TenantLifecycleRequest request) throws TapeLibraryServiceException {
        try {
            // 180 * 1000 = 180000 ms. The error message divides by 1000 and reports 180 seconds.
            int waitMs = 180 * 1000;
            StopAllResponse response = operationService.stopAll(waitMs, ResourceConstants.TYPE.TAPE_LIBRARY, ResourceConstants.TYPE.TAPE_CARTRIDGE);
            // If any library or cartridge operation is still running, the method throws before
            // anything is detached, so all libraries stay attached.
            if (!response.success()) {
                alerter.l7info("services.tape.library.cannot.stop.operations.log", String.join(",", response.remainingOperationNames()));
                throw new TapeLibraryServiceException(Lang.get("services.tape.library.cannot.stop.operations", waitMs / 1000));
            }
            // detach 
            List<TapeLibrary> libraries = gr.getAll(TapeLibrary.class);
            for (TapeLibrary tapeLibrary : libraries) {
                DetachTapeLibraryRequest detachRequest = new DetachTapeLibraryRequest();
                detachRequest.setTapeLibrary(tapeLibrary);
                detachRequest.setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                // The tenant reason is mapped to a detach reason. A later tenant enable reattaches
                // only libraries whose reason is not USER.
                detachRequest.setDetachReason(getDetachReason(request.getReason()));
                // Detaching runs in library order. A failing detach stops the loop and skips
                // plugin service removal, and the failure is rethrown wrapped.
                detach(detachRequest);
            }
            // Plugin services are removed only after every library has been detached.
            tapeLibraryPluginService.removeTenantServices();
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    public void processOnTenantAfterDisable(final TenantLifecycleRequest request) throws TapeLibraryServiceException {
    }

    public void processOnTenantRemove(final TenantRemoveLifecycleRequest request) throws TapeLibraryServiceException {
    }

    public void processOnTenantAfterRemove(final TenantRemoveLifecycleRequest request) throws TapeLibraryServiceException {
    }

    /**
     * Create Tape library according to request
     *
     * @param request request for creating library
     * @return created library
     * @throws TapeLibraryServiceException in case of problems
     */
    public TapeLibrary create(final CreateTapeLibraryRequest request) throws TapeLibraryServiceException {
        try {
            return manageTapeLibraryOperation.create(request);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Update Tape library according to request
     *
     * @param request request for update library
     * @return updated library
     * @throws TapeLibraryServiceException in case of problems
     */
    public TapeLibrary update(UpdateTapeLibraryRequest request) throws TapeLibraryServiceException {
        try {
            return manageTapeLibraryOperation.update(request);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Rollback made changes for creation/update of tape library
     *
     * @param tapeLibrary to be rolled back
     * @throws TapeLibraryServiceException
     */
    public void rollback(TapeLibrary tapeLibrary) throws TapeLibraryServiceException {
        // Not wrapped, so exceptions from the operation reach the caller as thrown.
        manageTapeLibraryOperation.rollback(tapeLibrary);
    }

    /**
     * Remove library
     *
     * @param request to be invoked
     * @throws TapeLibraryServiceException
     */
    public void remove(final RemoveTapeLibraryRequest request) throws TapeLibraryServiceException {
        try {
            // Async requests are queued and report through request.success or request.failure.
            // success is called only after the operation returns. Sync requests report by
            // exception only.
            if (request.isAsync()) {
                enqueue("services.tape.library.remove.task.name", factory -> {
                    try {
                        removeTapeLibraryOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                removeTapeLibraryOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Attach library
     *
     * @param request
     * @throws TapeLibraryServiceException
     */
    public void attach(final AttachTapeLibraryRequest request) throws TapeLibraryServiceException {
        try {
            // Same async and sync split as remove: the async outcome goes to the request
            // callbacks, the sync outcome goes to the caller as TapeLibraryServiceException.
            if (request.isAsync()) {
                enqueue("services.tape.library.attach.task.name", factory -> {
                    try {
                        attachTapeLibraryOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                attachTapeLibraryOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Detach library
     *
     * @param request
     * @throws TapeLibraryServiceException
     */
    public void detach(final DetachTapeLibraryRequest request) throws TapeLibraryServiceException {
        try {
            // Same async and sync split as attach.
            if (request.isAsync()) {
                enqueue("services.tape.library.detach.task.name", factory -> {
                    try {
                        detachTapeLibraryOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                detachTapeLibraryOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Discover library
     *
     * @param request
     * @throws TapeLibraryServiceException
     */
    public void discover(final DiscoverTapeLibraryRequest request) throws TapeLibraryServiceException {
        try {
            // Same async and sync split; the discovery type and flags travel inside the request.
            if (request.isAsync()) {
                enqueue("services.tape.library.discovery.task.name", factory -> {
                    try {
                        discoverTapeLibraryOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                discoverTapeLibraryOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }
    
    /**
     * Discover all libraries
     * @param request
     * @throws TapeLibraryServiceException
     */
    public void discoverAll(final DiscoverAllTapeLibraryRequest request) throws TapeLibraryServiceException {
        try {
            // Same async and sync split as discover, for all libraries in one operation.
            if (request.isAsync()) {
                enqueue("services.tape.library.task.discovery.all.name", factory -> {
                    try {
                        discoverAllTapeLibraryOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                discoverAllTapeLibraryOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get info about drive model
     *
     * @param pluginService plugin service used to query the drive
     * @param library library of the drive
     * @param drive drive inside the library
     * @param slot slot used for log prefix
     * @return drive info
     * @throws Throwable
     */
    public GetDriveInfoResponse getDriveInfo(com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService, TapeLibrary library, TapeLibraryDrive drive, TapeLibrarySlot slot) throws Throwable {
        // Failures are logged with the library, drive and slot prefix and rethrown unwrapped, so
        // callers see the plugin's own throwable.
        try {
            GetDriveInfoRequest driveInfoReq = new GetDriveInfoRequest(tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive));
            GetDriveInfoResponse driveInfoRes = pluginService.getDriveInfo(driveInfoReq);
            alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.get.drive.info.response", StringUtils.toString(driveInfoRes));
            return driveInfoRes;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(library, drive, slot), "services.tape.library.get.drive.info.response.failed", Utils.getDescription(t));
            alerter.error(t);
            throw t;
        }
    }

    /**
     * Get info about drive model, retrying while the drive is calibrating
     *
     * @param pluginService plugin service used to query the drive
     * @param library library of the drive
     * @param drive drive inside the library
     * @param slot slot used for log prefix
     * @param stopListener
     * @return drive info
     * @throws Throwable
     */
    public GetDriveInfoResponse getDriveInfo(com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService, TapeLibrary library, TapeLibraryDrive drive, TapeLibrarySlot slot, StopListener stopListener)
            throws Throwable {
        // Drive info is retried through TapeCalibrationRetry, with Thread::sleep between polls and
        // a log entry for each calibrating wait. Any final failure is logged and rethrown
        // unwrapped.
        try {
            GetDriveInfoRequest driveInfoReq = new GetDriveInfoRequest(tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive));
            GetDriveInfoResponse driveInfoRes = TapeCalibrationRetry.executeWithCalibrationRetry(
                    () -> pluginService.getDriveInfo(driveInfoReq),
                    stopListener,
                    DISCOVERY_DRIVE_READY_TIMEOUT_SEC,
                    DISCOVERY_DRIVE_READY_POLL_INTERVAL_SEC,
                    () -> alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.discover.drive.calibrating", DISCOVERY_DRIVE_READY_POLL_INTERVAL_SEC),
                    Thread::sleep);
            alerter.l7info(Options.prefixedBy(library, drive, slot), "services.tape.library.get.drive.info.response", StringUtils.toString(driveInfoRes));
            return driveInfoRes;
        } catch (Throwable t) {
            alerter.l7error(Options.prefixedBy(library, drive, slot), "services.tape.library.get.drive.info.response.failed", Utils.getDescription(t));
            alerter.error(t);
            throw t;
        }
    }

    /**
     * Scan cartridge
     *
     * @param request
     * @throws TapeLibraryServiceException
     */
    public void scan(final ScanTapeCartridgeRequest request) throws TapeLibraryServiceException {
        // The library is resolved from the cartridge's device id. A cartridge with no device
        // returns quietly: no scan runs and neither success nor failure is reported on the
        // request.
        try {
            gr.read(() -> {
                TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
                TapeDevice device = cartridge.getDevice();
                if (device == null) {
                    return;
                }
                TapeLibrary tapeLibrary = gr.get(TapeLibrary.class, device.getId());
                // The scan is registered before it is queued, so it counts as pending while it
                // waits. Both paths unregister it in a finally block, so a failing scan does not
                // stay registered.
                tapeLibraryOperationService.registerOperationInQueue(tapeLibrary, cartridge, "scan");
                if (request.isAsync()) {
                    // In the async path, unregistering happens when the queued task ends, not when
                    // this method returns. Failures go to request.failure instead of being thrown
                    // to the caller.
                    enqueue("services.tape.cartridge.scan.task.name", factory -> {
                        try {
                            scanTapeCartridgeOperation.run(request);
                            request.success();
                        } catch (Throwable t) {
                            request.failure(t);
                        } finally {
                            tapeLibraryOperationService.unregisterOperationInQueue(tapeLibrary, cartridge, "scan");
                        }
                    });
                } else {
                    // The sync path calls neither success nor failure; the caller sees the
                    // exception, wrapped in TapeLibraryServiceException.
                    try {
                        scanTapeCartridgeOperation.run(request);
                    } finally {
                        tapeLibraryOperationService.unregisterOperationInQueue(tapeLibrary, cartridge, "scan");
                    }
                }
            });
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Change slot
     *
     * @param request
     * @throws TapeLibraryServiceException
     */
    public void changeSlot(final ChangeSlotTapeCartridgeRequest request) throws TapeLibraryServiceException {
        try {
            // Same async and sync split. Unlike scan and erase, no operation is registered in the
            // library queue.
            if (request.isAsync()) {
                enqueue("services.tape.cartridge.change.slot.task.name", factory -> {
                    try {
                        changeSlotTapeCartridgeOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                changeSlotTapeCartridgeOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Load cartridge
     *
     * @param request
     * @throws TapeLibraryServiceException
     */
    public void load(final LoadTapeCartridgeRequest request) throws TapeLibraryServiceException {
        try {
            // Same async and sync split, with no queue registration.
            if (request.isAsync()) {
                enqueue("services.tape.cartridge.load.task.name", factory -> {
                    try {
                        loadTapeCartridgeOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                loadTapeCartridgeOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Unload cartridge
     *
     * @param request
     * @throws TapeLibraryServiceException
     */
    public void unload(final UnloadTapeCartridgeRequest request) throws TapeLibraryServiceException {
        try {
            // Same async and sync split, with no queue registration.
            if (request.isAsync()) {
                enqueue("services.tape.cartridge.unload.task.name", factory -> {
                    try {
                        unloadTapeCartridgeOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                unloadTapeCartridgeOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Clean cartridge
     *
     * @param request
     * @throws TapeLibraryServiceException
     */
    public void clean(final CleanTapeCartridgeRequest request) throws TapeLibraryServiceException {
        try {
            // Same async and sync split, with no queue registration.
            if (request.isAsync()) {
                enqueue("services.tape.cartridge.clean.task.name", factory -> {
                    try {
                        cleanTapeCartridgeOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                cleanTapeCartridgeOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Erase cartridge
     *
     * @param request
     * @throws TapeLibraryServiceException
     */
    public void erase(final EraseTapeCartridgeRequest request) throws TapeLibraryServiceException {
        // Same register, run and unregister pattern as scan. A cartridge without a device is
        // skipped with no callback.
        try {
            gr.read(() -> {
                TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
                TapeDevice device = cartridge.getDevice();
                if (device == null) {
                    return;
                }
                TapeLibrary tapeLibrary = gr.get(TapeLibrary.class, device.getId());
                tapeLibraryOperationService.registerOperationInQueue(tapeLibrary, cartridge, "erase");
                if (request.isAsync()) {
                    enqueue("services.tape.cartridge.erase.task.name", factory -> {
                        try {
                            eraseTapeCartridgeOperation.run(request);
                            request.success();
                        } catch (Throwable t) {
                            request.failure(t);
                        } finally {
                            tapeLibraryOperationService.unregisterOperationInQueue(tapeLibrary, cartridge, "erase");
                        }
                    });
                } else {
                    try {
                        eraseTapeCartridgeOperation.run(request);
                    } finally {
                        tapeLibraryOperationService.unregisterOperationInQueue(tapeLibrary, cartridge, "erase");
                    }
                }
            });
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * initialize cartridge
     *
     * @param request
     * @throws TapeLibraryServiceException
     */
    public void init(final InitTapeCartridgeRequest request) throws TapeLibraryServiceException {
        try {
            // Same async and sync split, with no queue registration.
            if (request.isAsync()) {
                enqueue("services.tape.cartridge.init.task.name", factory -> {
                    try {
                        initTapeCartridgeOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                initTapeCartridgeOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Apply desired model changes for model
     *
     * @param library to be updated
     * @return library updated
     * @throws TapeLibraryServiceException
     */
    @Transactional(readOnly = false)
    public TapeLibrary updateAfterAttachSuccessfully(TapeLibrary library) throws TapeLibraryServiceException {
        // Replaces the attached model with the desired one, one kind at a time: changers, then
        // drives, then slots. For each kind, the current rows (desired = false) are removed before
        // the desired rows are flipped to current. The other order would let the removal filter
        // match and delete the rows just promoted. A kind with no desired rows keeps its current
        // rows unchanged.
        try {
            library = gr.reattach(library);
            List<TapeLibraryChanger> desiredChangers = getChangers(library, true);
            if (CollectionUtils.isNotNullAndNotEmpty(desiredChangers)) {
                gr.removeByAttribute(TapeLibraryChanger.class, null, TapeLibraryChanger.LIBRARY_FIELD, library,
                        TapeLibraryChanger.DESIRED_FIELD, false);
                desiredChangers.forEach(changer -> changer.setDesired(false));
                gr.save(desiredChangers);
                // Reattach after each swap so the library's collections reflect the removed and
                // promoted rows before the next kind is processed.
                library = gr.reattach(library);
            }

            List<TapeLibraryDrive> desiredDrives = getDrives(library, true);
            if (CollectionUtils.isNotNullAndNotEmpty(desiredDrives)) {
                gr.removeByAttribute(TapeLibraryDrive.class, null, "library", library, "desired", false);
                desiredDrives.forEach(drive -> drive.setDesired(false));
                gr.save(desiredDrives);
                library = gr.reattach(library);
            }

            List<TapeLibrarySlot> desiredSlots = getSlots(library, true);
            if (CollectionUtils.isNotNullAndNotEmpty(desiredSlots)) {
                gr.removeByAttribute(TapeLibrarySlot.class, null, "library", library, "desired", false);
                desiredSlots.forEach(slot -> slot.setDesired(false));
                gr.save(desiredSlots);
                library = gr.reattach(library);
            }
            // Edit changes are applied only after all three collections are swapped, so the
            // attached-device update sees the final model.
            library.applyEditChanges();
            return updateAttachedTapeDevice(library);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Set state for tape library.
     *
     * @param tapeLibrary library
     * @param state to be set
     * @return library with updated state
     * @throws TapeLibraryServiceException
     */
    @Transactional(readOnly = false)
    public TapeLibrary setState(TapeLibrary tapeLibrary, Stateful.STATE state) throws TapeLibraryServiceException {
        // Every state change resets the status to NONE and the progress to 0. Only an OK state
        // also clears the alert, the change status and the item's alarms.
        try {
            tapeLibrary = gr.reattach(tapeLibrary);
            tapeLibrary.getStateInfo()
                    .setState(state)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setProgress(0);
            if (state.isOk()) {
                tapeLibrary.getStateInfo().setAlert(null);
                tapeLibrary.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE);
                alerter.clearAlarmsForItem(tapeLibrary);
            }
            // Flushed at once so the new state is written before the log entry and before the
            // method returns.
            tapeLibrary = gr.saveAndFlush(tapeLibrary);
            // The message key depends on whether the state is OK.
            alerter.l7info(Options.prefixedBy(tapeLibrary), (state.isOk() ? "services.tape.library.state.change3" : "services.tape.library.state.change2"), state);
            return tapeLibrary;
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Set status for tape library.
     *
     * @param tapeLibrary library
     * @param status to be set
     * @throws TapeLibraryServiceException
     */
    @Transactional(readOnly = false)
    public void setStatus(TapeLibrary tapeLibrary, StateInfo.STATUS status) throws TapeLibraryServiceException {
        try {
            tapeLibrary = gr.reattach(tapeLibrary);
            // Saving and logging happen only when the status actually changes, so repeated calls
            // with the same status are no-ops.
            if (tapeLibrary.getStateInfo().getStatus() != status) {
                tapeLibrary.getStateInfo().setStatus(status);
                // Only the state info is saved and flushed, not the whole library.
                gr.saveAndFlush(tapeLibrary.getStateInfo());
                alerter.l7info(Options.prefixedBy(tapeLibrary), "services.tape.library.status.change", status);
            }
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Set attached for library.
     *
     * @param tapeLibrary library
     * @param isAttached
     * @param detachReason
     * @throws TapeLibraryServiceException
     */
    @Transactional(readOnly = false)
    public void setAttached(TapeLibrary tapeLibrary, boolean isAttached, StateInfo.DETACH_REASON detachReason)
            throws TapeLibraryServiceException {
        try {
            tapeLibrary = gr.reattach(tapeLibrary);
            // The detach reason is stored even when attaching, so callers pass the reason they
            // want kept. It is saved without a flush.
            tapeLibrary.getStateInfo().setAttached(isAttached).setDetachReason(detachReason);
            gr.save(tapeLibrary.getStateInfo());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Tape library can be removed
     *
     * @param tapeLibrary
     * @return response for operation check
     * @throws TapeLibraryServiceException
     */
    public OperationCheckResponse canRemove(TapeLibrary tapeLibrary) throws TapeLibraryServiceException {
        try {
            // Removal is allowed only when no job blocks it. The blocking jobs are returned so the
            // caller can list them.
            GetDependentJobsResponse response = jobService.getDependentJobs(GetDependentJobsRequest.create(tapeLibrary, Job.FILTER_TYPE.ALL));
            return new OperationCheckResponse(response.getBlockingJobs(), null, response.getBlockingJobs().isEmpty());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Remove library
     *
     * @param tapeLibrary to be removed
     * @throws TapeLibraryServiceException
     */
    @Transactional(readOnly = false)
    public void remove(@NN TapeLibrary tapeLibrary) throws TapeLibraryServiceException {
        try {
            // Cartridges are updated for the removed device first. The library is then reattached
            // so the removal acts on the instance current after that update.
            tapeLibrary = gr.reattach(tapeLibrary);
            tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(tapeLibrary);
            tapeLibrary = gr.reattach(tapeLibrary);
            gr.remove(tapeLibrary);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    // getters/finders
    /**
     * Get library by inserted cartifge
     *
     * @param cartridge cartirdge inserted
     * @return library
     * @throws TapeLibraryServiceException
     */
    public TapeLibrary getByAssignedCartridge(TapeCartridge cartridge) throws TapeLibraryServiceException {
        try {
            return gr.getSingleByAttribute(TapeLibrary.class, Restriction.withAlias("cartridges"), "cartridges.id", cartridge.getId());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get libraries assigned to transporter
     *
     * @param th transporter
     * @return list of libraries
     * @throws TapeLibraryServiceException
     */
    public List<TapeLibrary> getByAssignedTransporter(TransporterHost th) throws TapeLibraryServiceException {
        try {
            return gr.getMultipleByAttribute(TapeLibrary.class, null, "assignedTransporter", th);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get library on particular location
     *
     * @param tapeLocation
     * @return list of libaries
     * @throws TapeLibraryServiceException
     */
    public List<TapeLibrary> getByLocation(TapeLocation tapeLocation) throws TapeLibraryServiceException {
        try {
            return gr.getMultipleByAttribute(TapeLibrary.class, null, "location", tapeLocation);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get list tape library by default media pool
     *
     * @param tapeMediaPool
     * @return list of libraries
     * @throws com.company.product.services.tape.device.library.core.TapeLibraryServiceException
     */
    public List<TapeLibrary> getByMediaPool(TapeMediaPool tapeMediaPool) throws TapeLibraryServiceException {
        try {
            return gr.getMultipleByAttribute(TapeLibrary.class, null, "defaultMediaPool", tapeMediaPool);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get changer model for library
     *
     * @param library library
     * @return model for changer
     * @throws TapeLibraryServiceException
     */
    @Transactional(readOnly = true)
    public TapeLibraryChanger getChanger(TapeLibrary library) throws TapeLibraryServiceException {
        // Returns the first changer found, without filtering on the desired flag. With no changer,
        // get(0) throws IndexOutOfBoundsException, which surfaces as TapeLibraryServiceException.
        try {
            List<TapeLibraryChanger> changers = gr.getMultipleByAttribute(TapeLibraryChanger.class, null, TapeLibraryChanger.LIBRARY_FIELD, library);
            return changers.get(0);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get changers by library. It also can return desired changers
     *
     * @param library library
     * @param desired to get desired changers
     * @return list of changers
     * @throws TapeLibraryServiceException
     */
    public List<TapeLibraryChanger> getChangers(TapeLibrary library, boolean desired) throws TapeLibraryServiceException {
        try {
            return gr.getMultipleByAttribute(TapeLibraryChanger.class, null, TapeLibraryChanger.LIBRARY_FIELD, library, TapeLibraryChanger.DESIRED_FIELD, desired);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get count of changer by library. It also can return count of desired changers
     *
     * @param library library
     * @param desired to get desired changers
     * @return count of changers
     * @throws TapeLibraryServiceException
     */
    public int countChangers(TapeLibrary library, boolean desired) throws TapeLibraryServiceException {
        try {
            return gr.getInstanceCount(
                    TapeLibraryChanger.class,
                    null,
                    TapeLibraryChanger.LIBRARY_FIELD,
                    library,
                    TapeLibraryChanger.DESIRED_FIELD,
                    desired);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get drive model by assigned cartridge
     *
     * @param cartridge inserted into drive
     * @return drive
     * @throws TapeLibraryServiceException
     */
    public TapeLibraryDrive getTapeLibraryDriveByAssignedCartridge(TapeCartridge cartridge) throws TapeLibraryServiceException {
        try {
            return gr.getSingleByAttribute(TapeLibraryDrive.class, Restriction.withAlias("insertedCartridge"), "insertedCartridge.id", cartridge.getId());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get drive model by assigned cartridge
     *
     * @param cartridge inserted into drive
     * @return drive
     * @throws TapeLibraryServiceException
     */
    public TapeLibraryDrive getDriveByInsertedCartridge(TapeCartridge cartridge) throws TapeLibraryServiceException {
        try {
            return gr.getSingleByAttribute(TapeLibraryDrive.class, null, "insertedCartridge", cartridge);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }
    
    /**
     * Get drive by index, caller can decide whether desired or implicit model is delivered
     * @param library library 
     * @param driveIndex drive index
     * @param desiredValue flag of desired
     * @return drive or null if there is not
     * @throws TapeLibraryServiceException on error
     */
    @Transactional(readOnly=true)
    public TapeLibraryDrive getDriveByIndex(TapeLibrary library, final int driveIndex, boolean desiredValue) throws TapeLibraryServiceException {
        // Both branches end in a single-result query on library and index; desired adds the
        // desired = true filter.
        try {
            if(desiredValue){
             return getDesiredDriveByIndex(library, driveIndex);
            }
            // Without a desired filter, this lookup matches on library and index only.
            return getDriveByIndex(library, driveIndex);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get drive model by index
     *
     * @param library
     * @param driveIndex drive index
     * @return drive
     * @throws TapeLibraryServiceException
     */
    @Transactional(readOnly=true)
    public TapeLibraryDrive getDriveByIndex(TapeLibrary library, final int driveIndex) throws TapeLibraryServiceException {
        try {
            return gr.getSingleByAttribute(TapeLibraryDrive.class, null, "library", library, "index", driveIndex);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }
    
    private TapeLibraryDrive getDesiredDriveByIndex(TapeLibrary library, final int driveIndex) throws TapeLibraryServiceException {
        try {
            return gr.getSingleByAttribute(TapeLibraryDrive.class, null, "library", library, "index", driveIndex, "desired", true);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get drive models by library assigned to service or implicit list of drives.
     * @param library library assigned path
     * @param desired set whether desired model should be delivered
     * @return list of drives
     * @throws TapeLibraryServiceException on error
     */
    public List<TapeLibraryDrive> getDrives(TapeLibrary library, final boolean desired) throws TapeLibraryServiceException {
        try {
            return gr.getMultipleByAttribute(TapeLibraryDrive.class, Restriction.asc("index"), "library", library, "desired", desired);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }
    
    /**
     * Get current drive paths
     *
     * @param library library
     * @return drives paths attached or desired
     * @throws TapeLibraryServiceException
     */
    @Transactional(readOnly = true)
    public List<String> getDrivePathsForJob(TapeLibrary library) throws TapeLibraryServiceException {
        // Reads the library's drive collection instead of querying by desired flag, so the result
        // is whatever that mapping holds.
        try {
            library = gr.reattach(library);
            return library.getDrives().stream().map(TapeLibraryDrive::getPath).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }
    
    /**
     * Get attached drive paths for push to service.
     * @param library attachded library
     * @return list of drive paths
     * @throws TapeLibraryServiceException 
     */
    @Transactional(readOnly=true)
    public List<String> getDrivePathsForPluginService(TapeLibrary library) throws TapeLibraryServiceException {
        try {
            // Non-desired drives only, in ascending index order.
            return getDrives(library, false).stream().map(TapeLibraryDrive::getPath).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get desired drive paths
     *
     * @param library library
     * @return desired drive paths
     * @throws TapeLibraryServiceException
     */
    @Transactional(readOnly = true)
    public List<String> getDesiredDrivePaths(TapeLibrary library) throws TapeLibraryServiceException {
        try {
            // Desired drives only, in ascending index order.
            return getDrives(library, true).stream().map(TapeLibraryDrive::getPath).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get count of drives
     *
     * @param library library
     * @param desired to get desired drives
     * @return count of drives
     * @throws TapeLibraryServiceException
     */
    public int countDrives(TapeLibrary library, boolean desired) throws TapeLibraryServiceException {
        try {
            return gr.getInstanceCount(TapeLibraryDrive.class, null, "library", library, "desired", desired);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get overall count of containers (e.g. slot +drives)
     *
     * @param library
     * @return count of containers
     * @throws TapeLibraryServiceException
     */
    public int countContainers(TapeLibrary library) throws TapeLibraryServiceException {
        try {
            // Counts non-desired drives plus non-desired slots; desired rows are not included.
            return countDrives(library, false) + countSlots(library, false);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get count of slots for library
     *
     * @param library library
     * @param desired to get desired slots
     * @return count of slots
     * @throws TapeLibraryServiceException
     */
    public int countSlots(TapeLibrary library, boolean desired) throws TapeLibraryServiceException {
        try {
            return gr.getInstanceCount(TapeLibrarySlot.class, null, "library", library, "desired", desired);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get drive models by transporter
     *
     * @param th transporter
     * @return list of drives
     * @throws TapeLibraryServiceException
     */
    public List<TapeLibraryDrive> getDrivesByAssignedTransporter(TransporterHost th) throws TapeLibraryServiceException {
        try {
            return gr.getMultipleByAttribute(TapeLibraryDrive.class, Restriction.withAlias("library"), "library.assignedTransporter", th);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }
    
    /**
     * Get empty drives.
     * @param library library
     * @return empty drive list
     * @throws TapeLibraryServiceException on error
     */
    @Transactional(readOnly=true)
    public List<TapeLibraryDrive> getEmptyDrives(TapeLibrary library) throws TapeLibraryServiceException {
        return getEmptyDrives(library, false);
    }
    
    /**
     * Get empty drives. Caller can chose to return only desired drives.
     * @param library library
     * @param desiredValue whether only desired model should be returned
     * @return empty drive list
     * @throws TapeLibraryServiceException on error
     */
    @Transactional(readOnly=true)
    public List<TapeLibraryDrive> getEmptyDrives(TapeLibrary library, boolean desiredValue) throws TapeLibraryServiceException {
        try {
            List<TapeLibraryDrive> drives;
            // True restricts to desired drives. False applies no desired filter, so desired and
            // non-desired drives both come back.
            if(desiredValue){
                drives = gr.getMultipleByAttribute(TapeLibraryDrive.class, Restriction.asc("index"), "library", library, "desired", true);
            }else{
                drives = gr.getMultipleByAttribute(TapeLibraryDrive.class, Restriction.asc("index"), "library", library);
            }
            // A drive is empty when it has no inserted cartridge.
            return drives.stream().filter(drive -> drive.getInsertedCartridge() == null).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get occupied drives
     *
     * @param library
     * @return list of drives
     * @throws TapeLibraryServiceException
     */
    @Transactional(readOnly = true)
    public List<TapeLibraryDrive> getOccupiedDrives(TapeLibrary library) throws TapeLibraryServiceException {
        // Uses the entity's drive collection, like getDrivePathsForJob, not a query filtered on
        // the desired flag.
        try {
            library = gr.reattach(library);
            return library.getDrives().stream().filter(drive -> drive.getInsertedCartridge() != null).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get slot by index of specified type. Caller can get implicit or desired slot that is set in desired changes
     *
     * @param library library
     * @param slot index
     * @param type
     * @param desired
     * @return slot
     * @throws TapeLibraryServiceException
     */
    public TapeLibrarySlot getSlotByIndex(TapeLibrary library, final int slot, TapeLibrarySlot.TYPE type, boolean desired) throws TapeLibraryServiceException {
        try {
            // The desired branch adds desired = true; the other branch matches on library, index
            // and type only.
            if (desired) {
                return getDesiredSlot(library, slot, type);
            }
            return getSlotByIndex(library, slot, type);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }
    
    private TapeLibrarySlot getDesiredSlot(TapeLibrary library, final int slot, TapeLibrarySlot.TYPE type) throws TapeLibraryServiceException {
        try {
            return gr.getSingleByAttribute(TapeLibrarySlot.class, null, "library", library, "index", slot, "type", type, "desired", true);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }
    
    /**
     * Get slot by index of specified type.
     * @param library library
     * @param slot index
     * @param type
     * @return slot
     * @throws TapeLibraryServiceException 
     */
    public TapeLibrarySlot getSlotByIndex(TapeLibrary library, final int slot, TapeLibrarySlot.TYPE type) throws TapeLibraryServiceException {
        try {
            return gr.getSingleByAttribute(TapeLibrarySlot.class, null, "library", library, "index", slot, "type", type);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get slot by inserted cartridge
     *
     * @param cartridge inserted in slot
     * @return slot
     * @throws TapeLibraryServiceException
     */
    public TapeLibrarySlot getSlotByInsertedCartridge(TapeCartridge cartridge) throws TapeLibraryServiceException {
        try {
            return gr.getSingleByAttribute(TapeLibrarySlot.class, null, "insertedCartridge", cartridge);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get container (slot or drive) by assigned cartridge
     *
     * @param cartridge
     * @return container
     * @throws TapeLibraryServiceException
     */
    public TapeCartridgeContainer getContainerByInsertedCartridge(TapeCartridge cartridge) throws TapeLibraryServiceException {
        try {
            // A drive is checked first, so if both a drive and a slot hold the cartridge, the
            // drive is returned. The slot lookup is used only when no drive holds it.
            TapeLibraryDrive drive = this.getDriveByInsertedCartridge(cartridge);
            if (drive != null) {
                return drive;
            }
            return this.getSlotByInsertedCartridge(cartridge);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Get slots by library
     *
     * @param library
     * @param desired to get desired slots
     * @return list of slot
     * @throws TapeLibraryServiceException
     */
    public List<TapeLibrarySlot> getSlots(TapeLibrary library, final boolean desired) throws TapeLibraryServiceException {
        try {
            return gr.getMultipleByAttribute(TapeLibrarySlot.class, Restriction.asc("index"), "library", library, "desired", desired);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }
    
    /**
     * Get empty normal slots sorted by index
     * @param library library
     * @param desiredValue flag whether implicit or desied one should returned
     * @return list of empty slots
     * @throws TapeLibraryServiceException on error
     */
    @Transactional(readOnly=true)
    public List<TapeLibrarySlot> getEmptySlots(TapeLibrary library, boolean desiredValue) throws TapeLibraryServiceException {
        try {
           // Only normal slots are returned; mail slots never count as empty slots here.
           List<TapeLibrarySlot> slots = gr.getMultipleByAttribute(TapeLibrarySlot.class, Restriction.asc("index"), "library", library,"type", TapeLibrarySlot.TYPE.NORMAL_SLOT, "desired", desiredValue);
           // Sorted by index again in memory, then filtered to slots without an inserted
           // cartridge.
           return slots.stream().sorted(Comparator.comparing(AbstractTapeLibraryCartridgeContainer::getIndex)).filter(slot->null==slot.getInsertedCartridge()).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Check if critical changes were applied to object.
     *
     * @param library to be checked for changes
     * @return whether pending changes exists
     * @throws TapeLibraryServiceException
     */
    @Transactional(readOnly = true)
    public boolean areCriticalChanges(TapeLibrary library) throws TapeLibraryServiceException {
        // A library counts as critically changed if its own edit changes are critical or if it has
        // any desired changer or drive. Pending desired slots alone do not count. Count failures
        // propagate as TapeLibraryServiceException.
        return library.areCriticalChanges() || countChangers(library, true) > 0 || countDrives(library, true) > 0;
    }

    /**
     * Check if library is duplicated.
     *
     * @param tapeLibrary
     * @return true if another library with the same transporter, uuid and path exists
     * @throws com.company.product.services.tape.device.library.core.TapeLibraryServiceException
     */
    @Transactional(readOnly = true)
    public boolean isDuplicated(TapeLibrary tapeLibrary) throws TapeLibraryServiceException {
        try {
            // Matches on the desired transporter, uuid and path, so a pending edit is checked
            // against the stored values of other libraries.
            List<TapeLibrary> found = gr.getMultipleByAttribute(TapeLibrary.class, null, "assignedTransporter", tapeLibrary.getAssignedTransporterDesired(), "uuid", tapeLibrary.getUuidDesired(), "path", tapeLibrary.getPathDesired());
            if (null == found || found.isEmpty()) {
                return false;
            }
            int i = 0;
            // The library itself is skipped by id, and the first other match returns true. If only
            // the library itself matches, the result is false. For an unsaved library with a null
            // id, every match counts.
            for (TapeLibrary tl : found) {
                if (tl.getId().equals(tapeLibrary.getId())) {
                    continue;
                }
                if (++i > 0) {
                    return i > 0;
                }
            }
            return i > 0;
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }

    /**
     * Check if changer is used by transporter
     *
     * @param changerPath
     * @param th
     * @return true if changer is used
     */
    @Transactional(readOnly = true)
    public boolean isUsedChangersByTransporter(final String changerPath, final TransporterHost th) {
        // Joins through the library alias to restrict by the library's assigned transporter.
        // Exceptions are not wrapped.
        int count = gr.getInstanceCount(TapeLibraryChanger.class, Restriction.withAlias("library"), TapeLibraryChanger.PATH_FIELD, changerPath, "library.assignedTransporter", th);
        return count > 0;
    }

    /**
     * Check if drive is used by transporter
     *
     * @param drivePaths
     * @param th
     * @return true if drive is used
     */
    @Transactional(readOnly = true)
    public boolean isUsedDrivesByTransporter(final List<Object> drivePaths, final TransporterHost th) {
        // Same join as the changer check, with the list of drive paths as the path value.
        // Exceptions are not wrapped.
        int count = gr.getInstanceCount(TapeLibraryDrive.class, Restriction.withAlias("library"), "path", drivePaths, "library.assignedTransporter", th);
        return count > 0;
    }

    /**
     * Save list of plugin slots in tenant db
     *
     * @param pluginTapeLibrarySlots
     * @param tapeLibrary
     * @param isDesired
     * @throws com.company.product.services.tape.device.library.core.TapeLibraryServiceException
     */
    @Transactional(readOnly = false)
    public void saveSlots(Collection<PluginTapeLibrarySlot> pluginTapeLibrarySlots, TapeLibrary tapeLibrary, boolean isDesired) throws TapeLibraryServiceException {
        // A null or empty collection saves nothing.
        if (CollectionUtils.isNullOrEmpty(pluginTapeLibrarySlots)) {
            return;
        }
        try {
            List<TapeLibrarySlot> normalSlots = new ArrayList<>(0);
            List<TapeLibrarySlot> mailSlots = new ArrayList<>(0);
            for (PluginTapeLibrarySlot slot : pluginTapeLibrarySlots) {
                // Any type other than NORMAL_SLOT is stored as a mail slot.
                if (slot.getType() == TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT) {
                    normalSlots.add(new TapeLibraryNormalSlot().setIndex(slot.getIndex()).setLibrary(tapeLibrary).setDesired(isDesired));
                } else {
                    mailSlots.add(new TapeLibraryMailSlot().setIndex(slot.getIndex()).setLibrary(tapeLibrary).setDesired(isDesired));
                }
            }
            // Both lists are sorted by index before saving, so plugin indexes 3, 1, 2 are saved as
            // 1, 2, 3. Normal slots are saved before mail slots.
            Collections.sort(normalSlots, Comparator.comparing(AbstractTapeLibraryCartridgeContainer::getIndex));
            Collections.sort(mailSlots, Comparator.comparing(AbstractTapeLibraryCartridgeContainer::getIndex));
            gr.save(normalSlots);
            gr.save(mailSlots);
        } catch (Throwable t) {
            throw new TapeLibraryServiceException(t);
        }
    }
}
