/*
 * Scans a tape cartridge through the library plugin and records what was read. run finds the
 * container that holds the cartridge, registers a SCAN activity operation, sets SCANNING and locks
 * the needed resources. When the cartridge sits in a slot, it is loaded into a locked drive; if
 * another locked cartridge occupies that drive, that cartridge is first unloaded to another locked
 * slot. Drive info is then fetched with a calibration retry and checked, the plugin scan result is
 * stored on the cartridge, and a cartridge taken from a slot outside a job is unloaded back.
 * Failures are sorted into stop, duplicate and other cases for status, alarm and event handling.
 * The finally block may restore a loaded cartridge, then unregisters the operation and clears its
 * queue entry.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.ScanCartridgeResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDiffIdentifierException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeCalibrationRetry;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryScanCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("LibraryScanTapeCartridgeOperation")
public class ScanTapeCartridgeOperation extends AbstractTapeLibraryOperation {

    /**
     * Upper bound in seconds (two hours) handed to the calibration retry while fetching drive
     * info.
     */
    private static final int TAPE_DRIVE_READY_TIMEOUT_SEC = 7200;
    /**
     * Wait in seconds between drive-info attempts. The same value appears in the calibrating log
     * message, so changing it changes that message too.
     */
    private static final int TAPE_DRIVE_READY_POLL_INTERVAL_SEC = 15;

    /**
     * The request's job decides two things: with a job, the cartridge is never unloaded back or
     * restored, and the job picks the alarm source on failure.
     */
    public void run(ScanTapeCartridgeRequest request)
            throws TapeLibraryServiceException, TapeCartridgeServiceException {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();

        LockContainer locks = null;
        // These two lookups run before the try, so their exceptions propagate as they are, without
        // the status, event and alarm handling below.
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
        TapeLibraryDrive drive = null;
        TapeLibrarySlot slot = null;

        // State for the return trip. sourceSlot marks a cartridge that started in a slot,
        // restoreTarget is where it goes back, loadRequest exposes whether the plugin move was
        // issued, and restored records a successful return so the finally block does not repeat
        // it.
        TapeCartridge occupiedCartridge = null;
        TapeLibrarySlot sourceSlot = null;
        TapeLibrarySlot restoreTarget = null;
        LoadTapeCartridgeRequest loadRequest = null;
        boolean restored = false;

        String cartridgeName = CommonUtils.getNoneOnEmptyName(cartridge);
        String operationUuid = UUID.randomUUID().toString();
        TapeActivityOperation operation = null;
        try {
            TapeCartridgeContainer container = tapeLibraryService.getContainerByInsertedCartridge(cartridge);

            // A cartridge in no container is treated as offline, and this exception goes through
            // the same catch as any later failure.
            if (container == null) {
                throw new TapeLibraryServiceException(Lang.get("services.tape.cartridge.offline"));
            }
            // A cartridge already in a drive is scanned in place. sourceSlot stays null, so no
            // load, unload or restore happens.
            if (container instanceof TapeLibraryDrive) {
                drive = (TapeLibraryDrive) container;
            }
            alerter.l7info(
                    Options.prefixedBy(library, cartridge),
                    "services.tape.cartridge.scan.starts",
                    request.getInitiator(),
                    StringUtils.toString(cartridge));

            ProgressListener progressListener = getProgressListener();
            operation = new TapeActivityOperation(
                    operationUuid,
                    Lang.get("services.tape.cartridge.scan.operation", cartridgeName),
                    cartridge,
                    TapeActivityOperation.TYPE.SCAN,
                    progressListener);
            // The operation is keyed on the cartridge's inventory id. The nested load finds it
            // through getUnique and reuses it instead of registering its own.
            operationService.registerUnique(
                    InventoryTypeService.toVid(cartridge),
                    operation);

            cartridge =
                    tapeCartridgeService.updateStatus(
                            cartridge,
                            TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING);
            LockOwner lockOwner =
                    tapeLibraryOperationService.toLockOwner(
                            Lang.get("services.tape.cartridge.scan.lock.owner"));
            // Locking goes through the operation queue under the name "scan", and the finally
            // block clears that same queue entry.
            locks =
                    tapeLibraryOperationService.findAndLockResourcesForOperation(
                            library,
                            container,
                            lockOwner,
                            LockingConstants.LOCK_REASON.SCAN_TAPE_CARTRIDGE,
                            cartridge,
                            "scan",
                            progressListener);

            alerter.l7info(
                    Options.prefixedBy(library, cartridge),
                    "services.tape.cartridge.scan.locks.info",
                    CommonUtils.toStringCollection(locks.getLocks()));

            if (container instanceof TapeLibrarySlot) {
                slot = (TapeLibrarySlot) container;
                sourceSlot = slot;
                // A mail slot has no restore target, so null is later passed as the unload target;
                // any other slot is where the cartridge returns.
                restoreTarget = (TapeLibrarySlot.TYPE.MAIL_SLOT == slot.getType()) ? null : slot;
                TapeLibrarySlot freeSlot = null;
                // The locked resources describe the move. A slot other than the source becomes
                // freeSlot, a drive becomes the scan drive, and a cartridge other than this one is
                // taken as occupying that drive. When there are several of one kind, the last one
                // in the lock list wins.
                for (LockResult lockResult : locks.getLocks()) {
                    Identifiable identifiable = InventoryUtils.get(
                            gr, InventoryTypeService.toVid(lockResult.getType(), lockResult.getId()));
                    if (identifiable instanceof TapeLibrarySlot) {
                        if (!identifiable.getId().equals(slot.getId())) {
                            freeSlot = (TapeLibrarySlot) identifiable;
                        }
                    } else if (identifiable instanceof TapeLibraryDrive) {
                        drive = (TapeLibraryDrive) identifiable;
                    } else if (identifiable instanceof TapeCartridge) {
                        if (!identifiable.getId().equals(cartridge.getId())) {
                            occupiedCartridge = (TapeCartridge) identifiable;
                        }
                    }
                }

                // A free drive gets the load directly with SCAN as the error action. The load's
                // cartridge-service update therefore receives false, and its error info keeps
                // SCAN.
                if (occupiedCartridge == null) {
                    loadRequest =
                            LoadTapeCartridgeRequest.createRequestForOperation(
                                    cartridge,
                                    drive.getIndex(),
                                    ErrorInfoRequest.ACTION.SCAN);

                    loadTapeCartridgeOperation.run(loadRequest);
                    checkStoppedActivity(operation);
                } else {
                    // the drive is occupied: move its cartridge to a free slot first
                    unloadTapeCartridgeOperation.run(
                            UnloadTapeCartridgeRequest.createRequestForOperation(
                                    occupiedCartridge,
                                    freeSlot,
                                    ErrorInfoRequest.ACTION.SCAN));

                    // The drive is reattached after the unload, and the load below reads its index
                    // from the reattached copy.
                    drive = gr.reattach(drive);

                    loadRequest = LoadTapeCartridgeRequest.createRequestForOperation(
                            cartridge,
                            drive.getIndex(),
                            ErrorInfoRequest.ACTION.SCAN);
                    loadTapeCartridgeOperation.run(loadRequest);
                }
            }

            alerter.eventInfo(
                    EventConstants.SOURCE.TAPE,
                    new TapeLibraryScanCartridgeStartedEvent(
                            cartridge,
                            operationUuid,
                            request.getInitiator(),
                            request.getInitiatorUser()));

            // The nested load set the cartridge to MOVING, so SCANNING is set again before the
            // drive is queried.
            cartridge =
                    tapeCartridgeService.updateStatus(
                            cartridge,
                            TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING);

            TapeLibraryService pluginLibraryService =
                    tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
            PluginTapeDriveIdentifier pluginDriveIdentifier =
                    tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive);

            checkStoppedActivity(operation);

            GetDriveInfoRequest driveInfoRequest = new GetDriveInfoRequest(pluginDriveIdentifier);
            // These are effectively final copies of drive and cartridge, which are reassigned
            // elsewhere in this method, so the calibration log lambda can capture them.
            final var scanDrive = drive;
            final var scanCartridge = cartridge;
            // Drive info is fetched through TapeCalibrationRetry with the timeout, the poll
            // interval, a callback that logs each calibrating wait, and Thread::sleep as the way
            // to wait.
            final GetDriveInfoResponse driveInfoRes = TapeCalibrationRetry.executeWithCalibrationRetry(
                    () -> pluginLibraryService.getDriveInfo(driveInfoRequest),
                    progressListener,
                    TAPE_DRIVE_READY_TIMEOUT_SEC,
                    TAPE_DRIVE_READY_POLL_INTERVAL_SEC,
                    () -> alerter.l7info(
                            Options.prefixedBy(library, scanDrive, scanCartridge),
                            "services.tape.cartridge.scan.calibrating",
                            TAPE_DRIVE_READY_POLL_INTERVAL_SEC),
                    java.lang.Thread::sleep
            );

            alerter.l7info(
                    Options.prefixedBy(library, drive, cartridge),
                    "services.tape.library.get.drive.info.response",
                    StringUtils.toString(driveInfoRes));

            checkStoppedActivity(operation);

            // The discover service receives the stored cartridge and the one the drive reports,
            // and returns the cartridge used for the rest of the scan.
            cartridge = tapeCartridgeDiscoverService.checkAndUpdateBeforeScanning(
                    library,
                    drive,
                    cartridge,
                    driveInfoRes.getCartridge()
            );
            // Without a uuid, the plugin scan is skipped: the cancel message is logged and the
            // scan is closed with no contents and false as the last flag. The succeeded event
            // below is still sent in that case.
            if (cartridge.getUuid() != null) {
                ScanCartridgeRequest scanRequest =
                        new ScanCartridgeRequest(cartridge.getUuid(), pluginDriveIdentifier);
                // Plugin progress is reported through a 0 to 100 span of the operation's listener,
                // and the plugin's stop check asks the same listener.
                ProgressListener pluginPl = progressListener.withSpan(0, 100);
                scanRequest.setProgressListener(pluginPl::report);
                scanRequest.setStopCheckCallback(progressListener::isStopped);

                alerter.l7info(
                        Options.prefixedBy(library, drive, cartridge),
                        "services.tape.cartridge.scan.requests",
                        StringUtils.toString(scanRequest));
                ScanCartridgeResponse scanResponse = pluginLibraryService.scanCartridge(scanRequest);
                alerter.l7info(
                        Options.prefixedBy(library, drive, cartridge),
                        "services.tape.cartridge.scan.response",
                        String.valueOf(scanResponse));
                checkStoppedActivity(operation);

                // The read is checked against the scanned cartridge before any results are stored.
                tapeCartridgeDiscoverService.checkScannedCartridgeWasRead(
                        library,
                        drive,
                        cartridge,
                        scanResponse.getCartridge()
                );
                cartridge = tapeCartridgeService.updateOnScanFinished(
                        cartridge,
                        scanResponse.getCartridge(),
                        scanResponse.getBackupObjects(),
                        true);
            } else {
                alerter.l7info(
                        Options.prefixedBy(library, drive, cartridge),
                        "services.tape.cartridge.scan.cancel",
                        StringUtils.toString(cartridge));
                cartridge = tapeCartridgeService.updateOnScanFinished(
                        cartridge,
                        null,
                        null,
                        false);
            }

            alerter.eventInfo(
                    EventConstants.SOURCE.TAPE,
                    new TapeLibraryScanCartridgeSucceededEvent(
                            cartridge,
                            operationUuid,
                            request.getInitiator(),
                            request.getInitiatorUser()));

            // Returning the cartridge is best effort: a failure here is only logged, so a scan
            // that already succeeded is not reported as failed. restored then stays false, and the
            // finally block tries restoreCartridgeAfterFailure.
            try {
                // Only a cartridge that came from a slot, outside a job, is unloaded back; within
                // a job it stays in the drive.
                if (drive != null && request.getJob() == null && sourceSlot != null) {
                    unloadTapeCartridgeOperation.run(
                            UnloadTapeCartridgeRequest.createRequestForOperation(
                                    cartridge,
                                    restoreTarget,
                                    ErrorInfoRequest.ACTION.SCAN));
                    restored = true;

                    drive = gr.reattach(drive);
                }
            } catch (Throwable restoreFailure) {
                alerter.error(restoreFailure);
            }

            alerter.l7info(
                    Options.prefixedBy(library, drive, cartridge),
                    "services.tape.cartridge.scan.finished",
                    CommonUtils.getNoneOnEmptyName(cartridge),
                    Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
                    StringUtils.toString(cartridge));
        } catch (Throwable t) {
            alerter.l7error(
                    Options.prefixedBy(library, drive, cartridge),
                    "services.tape.cartridge.scan.failed",
                    CommonUtils.getNoneOnEmptyName(cartridge),
                    Utils.getDescription(t));
            alerter.error(t);

            // Stops set the cartridge back to ONLINE rather than to a failed state. A duplicate
            // operation never set SCANNING, so the status of the running one is left as it is.
            if ((t instanceof StoppedTapeOperationException) ||
                    (t instanceof StoppedActionException)) {
                cartridge =
                        tapeCartridgeService.updateStatus(
                                cartridge,
                                TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
            }

            String failedReason = "";
            // A stopped scan reports the stopped event's title as its failure reason.
            if ((t instanceof StoppedTapeOperationException) || (t instanceof StoppedActionException)) {
                TapeLibraryScanCartridgeStoppedEvent stoppedEvent =
                        new TapeLibraryScanCartridgeStoppedEvent(
                                operation.getTapeCartridge(),
                                operation.getUuid(),
                                request.getInitiator(),
                                request.getInitiatorUser());
                failedReason = stoppedEvent.getTitle();
                alerter.eventInfo(
                        EventConstants.SOURCE.TAPE,
                        stoppedEvent);
            } else if (t instanceof DuplicateOperationException) {
                failedReason = Utils.getDescription(t);
                alerter.eventInfo(
                        EventConstants.SOURCE.TAPE,
                        new TapeLibraryScanCartridgeFailedEvent(
                                cartridge,
                                operationUuid,
                                failedReason,
                                request.getInitiator(),
                                request.getInitiatorUser()));
            } else {
                // All other failures get alert and alarm text from getErrorInfo, with SCAN as the
                // action and no slot.
                ErrorInfoResponse errorInfo =
                        getErrorInfo(
                                t,
                                request.getJob(),
                                library,
                                drive,
                                null,
                                cartridge,
                                ErrorInfoRequest.ACTION.SCAN);

                failedReason = errorInfo.getAlert();

                TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo =
                        getGeneralState(t, errorInfo.getAlarm());
                // An identifier mismatch leaves the cartridge's failed-action state as it is.
                if (!(t instanceof TapeCartridgeDiffIdentifierException)) {
                    cartridge =
                            tapeCartridgeService.updateOnFailedAction(cartridge, stateInfo);
                }

                // A failed nested load already raised its own alarm inside
                // LoadTapeCartridgeOperation unless its request was silent, so none is added here.
                if (!(t instanceof TapeLibraryMoveCartridgeException)) {
                    createCartridgeAlarm(
                            stateInfo,
                            errorInfo.getAlarm(),
                            getAlarmSource(request.getJob()));
                }

                alerter.eventInfo(
                        EventConstants.SOURCE.TAPE,
                        new TapeLibraryScanCartridgeFailedEvent(
                                cartridge,
                                operationUuid,
                                errorInfo.getAlarmDescription(),
                                request.getInitiator(),
                                request.getInitiatorUser()));
            }
            // Every failure path ends here, so callers see a TapeLibraryServiceException whatever
            // the original type, carrying the reason text chosen above.
            throw new TapeLibraryServiceException(failedReason);
        } finally {
            // The cartridge goes back after a failure only when the nested load issued the plugin
            // move, the cartridge came from a slot, the inline unload did not succeed and no job
            // owns the scan. Example: if the load fails before the plugin call, moveIssued is
            // false and nothing is moved back.
            if ((loadRequest != null) && loadRequest.isMoveIssued() && !restored &&
                    (sourceSlot != null) && (request.getJob() == null)) {
                restoreCartridgeAfterFailure(library, drive, cartridge, restoreTarget, ErrorInfoRequest.ACTION.SCAN);
            }
            // The scan registered this operation itself, so it unregisters it here, unlike the
            // nested load, which leaves an existing operation alone.
            operationService.unregister(operation);
            // The "scan" queue entry and its locks are cleared last, after any restore above.
            tapeLibraryOperationService.clearOperationInQueue(library, cartridge, locks, "scan");
        }
    }
}
