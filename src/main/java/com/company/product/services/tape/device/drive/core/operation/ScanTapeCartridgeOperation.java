/*
 * Scans the tape cartridge in the drive it is assigned to, as one registered operation. The method
 * registers a unique operation and marks the cartridge SCANNING, then takes exclusive locks on the
 * drive and then the cartridge. It reads drive info through the drive's plugin, retrying while the
 * drive calibrates, and checks the reported cartridge against the stored one. Only then does it
 * run the plugin scan, passing progress and stop callbacks, and store the result. Failures are
 * sorted into stopped, duplicate and other, each sending its own event before a
 * TapeDriveServiceException is thrown, and the finally block always unregisters the operation and
 * releases whatever locks were taken.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.api.plugin.features.tape.drive.TapeDriveService;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeRequest;
import com.company.product.api.plugin.features.tape.drive.call.ScanCartridgeResponse;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDiffIdentifierException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeCalibrationRetry;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.exception.StoppedTapeOperationException;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeStoppedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveScanCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.execution.StoppedActionException;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("DriveScanTapeCartridgeOperation")
public class ScanTapeCartridgeOperation extends AbstractTapeDriveOperation {

    /**
     * Upper bound on waiting for a calibrating drive to answer: two hours, which is 7200 seconds.
     */
    private static final int TAPE_DRIVE_READY_TIMEOUT_SEC = (int) TimeUnit.HOURS.toSeconds(2);
    /**
     * Pause between drive info attempts while calibrating; against the 7200 second bound this
     * leaves room for up to 480 pauses.
     */
    private static final int TAPE_DRIVE_READY_POLL_INTERVAL_SEC = 15;

    /**
     * Runs synchronously, and every failure path ends in a TapeDriveServiceException carrying only
     * the failure reason text, because the catch block always rethrows. finalLocks starts as null
     * and grows as locks are granted, so the finally block releases exactly what was acquired.
     */
    public void run(ScanTapeCartridgeRequest request) throws TapeDriveServiceException, TapeCartridgeServiceException {
        DateTime startDate = DatetimeUtils.getCurrentDatetime();
        LockContainer finalLocks = null;
        // Reattaches the request's cartridge to the current session; the drive is then found from
        // the cartridge it holds, not passed in.
        TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
        TapeDrive drive = tapeDriveService.getByAssignedCartridge(cartridge);
        // Random id that ties the started, succeeded, stopped and failed events of this run
        // together.
        String operationUuid = UUID.randomUUID().toString();
        TapeActivityOperation operation = null;
        try {
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.scan.starts", request.getInitiator(), StringUtils.toString(cartridge));
            // One listener is shared by the operation, the calibration retry, the plugin scan's
            // progress span and its stop check, so a stop request reaches all of them.
            ProgressListener progressListener = getProgressListener();
            operation = new TapeActivityOperation(operationUuid, Lang.get("services.tape.cartridge.scan.operation", cartridge.getId()), cartridge,
                    TapeActivityOperation.TYPE.SCAN, progressListener);
            // The operation is keyed by the cartridge vid, not the drive vid. The catch block
            // handles a DuplicateOperationException by sending a failed event rather than a
            // stopped one, leaving the status of the operation already running.
            operationService.registerUnique(InventoryTypeService.toVid(cartridge), operation);
            // The started event is sent only after registration succeeds, so a duplicate never
            // emits a started event.
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeDriveScanCartridgeStartedEvent(cartridge, operationUuid, request.getInitiator(), request.getInitiatorUser()));
            cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.SCANNING);
            LockOwner lockOwner = tapeDriveService.toLockOwner(Lang.get("services.tape.cartridge.scan.lock.owner"));
            LockingConstants.LOCK_REASON lockReason = LockingConstants.LOCK_REASON.SCAN_TAPE_CARTRIDGE;
            // The drive lock is stored in finalLocks at once, so if the cartridge lock below
            // fails, the finally block still releases the drive.
            LockContainer lockDrive = finalLocks = tapeDriveService.lockExclusive(drive, lockOwner, lockReason);
            LockUtils.assertLocked(finalLocks);
            // Lock waits can be long; checking for a stop between the lock steps aborts before the
            // next step instead of after the scan.
            checkStoppedActivity(operation);
            LockContainer lockCartridge = tapeCartridgeService.lockExclusiveAndExceptionIfNotGranted(cartridge, lockOwner, lockReason, request.isBindToThread());
            checkStoppedActivity(operation);
            // Merges both locks so that the single unlock in finally releases the drive and the
            // cartridge together.
            finalLocks = LockContainer.mergeSuccessfulLocks(lockDrive, lockCartridge);
            LockUtils.assertLocked(finalLocks);
            // Reads the cartridge again after locking, so changes made while this thread waited
            // for the locks are seen.
            cartridge = gr.reattach(request.getTapeCartridge());
            TapeDriveService pluginService = tapeDrivePluginService.getPluginTapeDriveService(drive.getId());
            GetDriveInfoRequest infoRequest = new GetDriveInfoRequest();
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.drive.get.drive.info.requests", StringUtils.toString(infoRequest));
            // Copies for the lambda below, which needs effectively final values; cartridge is
            // reassigned in this method and cannot be captured directly.
            TapeDrive scanDrive = drive;
            TapeCartridge scanCartridge = cartridge;
            // Calls getDriveInfo, and while the drive reports calibration, logs the calibrating
            // message and sleeps the poll interval through Thread::sleep, up to the two-hour
            // bound.
            GetDriveInfoResponse infoResponse = TapeCalibrationRetry.executeWithCalibrationRetry(
                    () -> pluginService.getDriveInfo(infoRequest),
                    progressListener,
                    TAPE_DRIVE_READY_TIMEOUT_SEC,
                    TAPE_DRIVE_READY_POLL_INTERVAL_SEC,
                    () -> alerter.l7info(Options.prefixedBy(scanDrive, scanCartridge), "services.tape.cartridge.scan.calibrating", TAPE_DRIVE_READY_POLL_INTERVAL_SEC),
                    Thread::sleep
            );
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.drive.get.drive.info.response", StringUtils.toString(infoResponse));
            checkStoppedActivity(operation);
            // Compares the cartridge the drive reports with the stored one and returns the
            // cartridge to scan; a null uuid on the result makes the scan be skipped below.
            cartridge = tapeCartridgeDiscoverService.checkAndUpdateBeforeScanning(drive, drive, cartridge, infoResponse.getCartridge());
            if (cartridge.getUuid() != null) {
                ScanCartridgeRequest scanRequest = new ScanCartridgeRequest(cartridge.getUuid());
                // Maps the plugin's progress onto the full 0 to 100 range of the operation's
                // listener.
                ProgressListener pluginPl = progressListener.withSpan(0, 100);
                scanRequest.setProgressListener(pluginPl::report);
                // Lets the plugin poll for a user stop during a long scan.
                scanRequest.setStopCheckCallback(progressListener::isStopped);
                alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.scan.requests", StringUtils.toString(scanRequest));
                ScanCartridgeResponse scanResponse = pluginService.scanCartridge(scanRequest);
                alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.scan.response", String.valueOf(scanResponse));
                // A stop that arrived during the scan is reported as stopped, not as success.
                checkStoppedActivity(operation);
                tapeCartridgeDiscoverService.checkScannedCartridgeWasRead(drive, drive, cartridge, scanResponse.getCartridge());
                // The true flag marks a real scan with read data; the skip branch below passes
                // false with no cartridge data or backup objects.
                cartridge = tapeCartridgeService.updateOnScanFinished(cartridge, scanResponse.getCartridge(), scanResponse.getBackupObjects(), true);
            } else {
                alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.scan.cancel", StringUtils.toString(cartridge));
                cartridge = tapeCartridgeService.updateOnScanFinished(cartridge, null, null, false);
            }
            alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeDriveScanCartridgeSucceededEvent(cartridge, operationUuid, request.getInitiator(), request.getInitiatorUser()));
            // Logs the duration in whole seconds; a scan lasting two and a half minutes logs 150.
            alerter.l7info(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.scan.finished", CommonUtils.getNoneOnEmptyName(cartridge), Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(), StringUtils.toString(cartridge));
        } catch (Throwable t) {
            // Every throwable, including stop and duplicate, is logged and reported as an error
            // before being classified.
            alerter.l7error(Options.prefixedBy(drive, cartridge), "services.tape.cartridge.scan.failed", CommonUtils.getNoneOnEmptyName(cartridge), Utils.getDescription(t));
            alerter.error(t);
            // Only stop failures put the status back to ONLINE. A duplicate never set SCANNING, and
            // other failures go through updateOnFailedAction below.
            if (t instanceof StoppedTapeOperationException || t instanceof StoppedActionException) {
                cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
            }
            // Each branch below replaces this empty default with the text that is thrown at the
            // end.
            String failedReason = "";
            if (t instanceof StoppedTapeOperationException || t instanceof StoppedActionException) {
                // Built from the operation's own cartridge and uuid rather than from the local
                // variables.
                TapeDriveScanCartridgeStoppedEvent stoppedEvent = new TapeDriveScanCartridgeStoppedEvent(operation.getTapeCartridge(), operation.getUuid(), request.getInitiator(), request.getInitiatorUser());
                failedReason = stoppedEvent.getTitle();
                alerter.eventInfo(EventConstants.SOURCE.TAPE, stoppedEvent);
            } else if (t instanceof DuplicateOperationException) {
                failedReason = Utils.getDescription(t);
                alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeDriveScanCartridgeFailedEvent(cartridge, operationUuid, failedReason, request.getInitiator(), request.getInitiatorUser()));
            } else {
                // Turns the throwable into an alert text, used as the failure reason, and an
                // alarm, used for the cartridge state and alarm.
                ErrorInfoResponse response = getErrorInfo(t, null, drive, cartridge, ErrorInfoRequest.ACTION.SCAN);
                failedReason = response.getAlert();
                TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
                // For a cartridge whose identifier differs from the stored one, the stored
                // cartridge is not marked failed, though the alarm and failed event are still
                // created.
                if (!(t instanceof TapeCartridgeDiffIdentifierException)) {
                    cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, stateInfo);
                }
                createCartridgeAlarm(stateInfo, response.getAlarm(), getAlarmSource(request.getJob()));
                alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeDriveScanCartridgeFailedEvent(cartridge, operationUuid, failedReason, request.getInitiator(), request.getInitiatorUser()));
            }
            // Callers get only the reason text; the original throwable has already gone to the
            // alerter above.
            throw new TapeDriveServiceException(failedReason);
        } finally {
            // Runs on success and failure alike, so the unique slot for this cartridge is freed
            // for the next scan.
            operationService.unregister(operation);
            // May pass null when the failure came before the drive lock, or only the drive lock
            // when the cartridge lock failed.
            lockService.unlock(finalLocks);
        }
    }
}
