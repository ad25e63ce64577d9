/*
 * Erases a cartridge held in a tape library through the library's plugin. It first finds the slot
 * or drive that holds the cartridge, registers an erase activity keyed to the cartridge and marks
 * the cartridge ERASING. Unless locking is skipped, it then locks the resources it needs and, for
 * a cartridge in a slot, moves it into a drive, unloading any other cartridge found there. The
 * erase itself runs with calibration retry; afterwards the cartridge is recorded as erased, its
 * header is refreshed and success events are sent. A cartridge that was loaded from a slot outside
 * a job is then unloaded again. Any failure is turned into cartridge state, alarms and a failed
 * event, and the finally block unregisters the operation and clears queued locks on both paths.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.library.TapeLibraryService;
import com.company.product.api.plugin.features.tape.library.call.EraseCartridgeRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeServiceException;
import com.company.product.services.tape.cartridge.core.event.TapeCartridgeErasedEvent;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeCalibrationRetry;
import com.company.product.services.tape.core.call.AbstractTapeDeviceRequest;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.core.operation.model.TapeActivityOperation;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.EraseTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.LoadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryEraseCartridgeSucceededEvent;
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

import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.stereotype.Component;

@Component("LibraryEraseTapeCartridgeOperation")
public class EraseTapeCartridgeOperation extends AbstractTapeLibraryOperation {

	/* 2h = 7200s */
	private static final int TAPE_DRIVE_READY_TIMEOUT_SEC = 7200;
	/**
	 * Seconds between readiness checks while the drive calibrates. It is passed to
	 * TapeCalibrationRetry together with the 7200-second limit and is also the number shown in the
	 * calibrating log message.
	 */
	private static final int TAPE_DRIVE_READY_POLL_INTERVAL_SEC = 15;

	public void run(EraseTapeCartridgeRequest request) throws TapeLibraryServiceException, TapeCartridgeServiceException {
		DateTime startDate = DatetimeUtils.getCurrentDatetime();
		LockContainer locks = null;
		TapeCartridge cartridge = gr.reattach(request.getTapeCartridge());
		TapeLibrary library = tapeLibraryService.getByAssignedCartridge(cartridge);
		TapeLibraryDrive drive = null;
		TapeLibrarySlot slot = null;
		// Another cartridge found among the locked resources. It has to be unloaded before the
		// erased cartridge can be loaded into the drive.
		TapeCartridge occupiedCartridge = null;
		String cartridgeName = CommonUtils.getNoneOnEmptyName(cartridge);
		// One random id is shared by the registered operation and by the started, succeeded and
		// failed events, so all records of one run can be matched.
		String operationUuid = UUID.randomUUID().toString();
		TapeActivityOperation operation = null;
		// FULL erases lock with ERASE_TAPE_CARTRIDGE. Every other erase type locks with
		// MARK_AS_FREE_TAPE_CARTRIDGE. The flag is also sent with the history event.
		boolean isFull = request.getEraseType() == AbstractTapeDeviceRequest.ERASE_TYPE.FULL;
		try {
			alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.erase.starts",
					request.getEraseType(), request.getInitiator(), StringUtils.toString(cartridge));
			// Get an aggregate information about library, drive and slot
			// It is possible that the tape cartridge is not located in the
			// drive, but the drive should have been reserved on the
			// temporary lock
			TapeCartridgeContainer container = tapeLibraryService.getContainerByInsertedCartridge(cartridge);
			// A null container means the cartridge is in neither a slot nor a drive. The exception
			// goes through the catch block below like any other failure, with drive and operation
			// still null.
			if (container == null) {
				throw new TapeLibraryServiceException(Lang.get("services.tape.cartridge.offline"));
			} else {
				// A cartridge that is already in a drive uses that drive directly. slot stays
				// null, so no load happens before the erase and no unload happens after it.
				if (container instanceof TapeLibraryDrive) {
					drive = (TapeLibraryDrive) container;
				}
			}
			// create progress listener
			ProgressListener progressListener = getProgressListener();
			operation = new TapeActivityOperation(operationUuid, Lang.get("services.tape.cartridge.erase.operation", cartridgeName), cartridge,
					TapeActivityOperation.TYPE.ERASE, progressListener);
			// Registration comes before the status change. If registration fails with
			// DuplicateOperationException, the catch block only resets the cartridge to ONLINE and
			// records no failed-action state.
			operationService.registerUnique(InventoryTypeService.toVid(cartridge), operation);
			// update status
			cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ERASING);
			// create an activity event
			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryEraseCartridgeStartedEvent(cartridge, operationUuid, request.getInitiator(), request.getInitiatorUser()));
			LockOwner lockOwner = tapeLibraryOperationService.toLockOwner(Lang.get("services.tape.cartridge.erase.lock.owner"));
			// locking
			LockingConstants.LOCK_REASON lockReason = isFull ? LockingConstants.LOCK_REASON.ERASE_TAPE_CARTRIDGE : LockingConstants.LOCK_REASON.MARK_AS_FREE_TAPE_CARTRIDGE;
			// those locks are needed for operations that should move the media between slots
			if (!request.isSkipLocking()) {
				// When locking is skipped, locks stays null and is passed as null to
				// clearOperationInQueue in the finally block.
				locks = tapeLibraryOperationService.findAndLockResourcesForOperation(library, container, lockOwner, lockReason, cartridge, "erase", null);
				alerter.l7info(Options.prefixedBy(library, cartridge), "services.tape.cartridge.erase.locks.info", CommonUtils.toStringCollection(locks.getLocks()));
				// the media is located in a slot
				if (container instanceof TapeLibrarySlot) {
					// The original slot is kept so that the cartridge can be unloaded back to it
					// after a successful erase.
					slot = (TapeLibrarySlot) container;
					TapeLibrarySlot freeSlot = null;
					// Check if the drive or occupied slot are reserved
					// Drive ->
					// load from slot to drive
					// OccupiedTapeCartridge-> unload to slot
					// Slot -> safe to read
					for (LockResult lockResult : locks.getLocks()) {
						// Each lock is resolved to its inventory object. A slot other than the
						// cartridge's own becomes the target for a displaced cartridge, a drive
						// becomes the erase drive, and any cartridge other than this one is the
						// drive's current occupant.
						Identifiable identifiable = InventoryUtils.get(gr, InventoryTypeService.toVid(lockResult.getType(), lockResult.getId()));
						if (identifiable instanceof TapeLibrarySlot) {
							// if locked slot is the same as requested
							if (!identifiable.getId().equals(slot.getId())) {
								// else we have to move cartridge to its original place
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
					// The drive is empty, just load it
					if (occupiedCartridge == null) {
						// drive here is the drive taken from the lock results, so the load uses
						// the drive that was reserved.
						loadTapeCartridgeOperation.run(LoadTapeCartridgeRequest.createRequestForOperation(cartridge, drive.getIndex(), ErrorInfoRequest.ACTION.ERASE));
					} else {
						// The occupant must leave first: it is unloaded to the locked free slot,
						// and only then is this cartridge loaded.
						unloadTapeCartridgeOperation.run(
								UnloadTapeCartridgeRequest.createRequestForOperation(occupiedCartridge, freeSlot, ErrorInfoRequest.ACTION.ERASE));
						// The drive is re-read after the unload has changed its contents, so that
						// the following load uses current state.
						drive = gr.reattach(drive);
						loadTapeCartridgeOperation
								.run(LoadTapeCartridgeRequest.createRequestForOperation(cartridge, drive.getIndex(), ErrorInfoRequest.ACTION.ERASE));
					}
				}
			}
			/**
			 * Call plugin
			 */
			EraseCartridgeRequest eraseCartridgeRequest = new EraseCartridgeRequest(tapeCartridgeService.getPluginTapeCartridgeIdentifier(cartridge),
					tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive),
					DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.class, request.getEraseType()));
			alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.erase.request", StringUtils.toString(eraseCartridgeRequest));
			TapeLibraryService pluginLibraryService = tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
			// drive and cartridge are reassigned later, so these final copies are what the lambdas
			// capture.
			TapeLibraryDrive eraseDrive = drive;
			TapeCartridge erasingCartridge = cartridge;
			// The plugin erase, no stop listener, the timeout, the poll interval, a callback that
			// logs each calibration wait, and Thread::sleep as the wait function are handed to the
			// retry helper.
			TapeCalibrationRetry.runWithCalibrationRetry(
					()->pluginLibraryService.eraseCartridge(eraseCartridgeRequest),
					null,
					TAPE_DRIVE_READY_TIMEOUT_SEC,
					TAPE_DRIVE_READY_POLL_INTERVAL_SEC,
					()->alerter.l7info(Options.prefixedBy(library, eraseDrive, erasingCartridge),
							"services.tape.cartridge.erase.calibrating",
							TAPE_DRIVE_READY_POLL_INTERVAL_SEC),
					Thread::sleep);
			// The erase is recorded in the cartridge service only after the plugin call has
			// returned without throwing.
			cartridge = tapeCartridgeService.eraseCartridge(cartridge);
			// update cartridge info
			try {
				// The header refresh has its own try block. If it fails, the error is only logged
				// and the erase still counts as succeeded.
				PluginTapeDriveIdentifier pluginDriveIdentifier = tapeLibraryPluginService.getPluginTapeDriveIdentifier(drive);
				GetDriveInfoRequest driveInfoReq = new GetDriveInfoRequest(pluginDriveIdentifier);
				alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.library.get.drive.info.requests", StringUtils.toString(driveInfoReq));
				GetDriveInfoResponse driveInfoRes = pluginLibraryService.getDriveInfo(driveInfoReq);
				alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.library.get.drive.info.response", StringUtils.toString(driveInfoRes));
				tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, driveInfoRes.getCartridge(), true);
			} catch (Throwable t) {
				alerter.error(t);
			}
			// create an activity event
			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeLibraryEraseCartridgeSucceededEvent(cartridge, operationUuid,
					request.getInitiator(), request.getInitiatorUser()));
			// just to history log
			alerter.eventInfo(EventConstants.SOURCE.TAPE, new TapeCartridgeErasedEvent(request.getTapeCartridge(), isFull, authenticationService.getLoggedUser().getName()));
			// The duration is given in whole seconds. For example, a start at 10:00:00 and an end
			// at 10:03:20 is logged as 200.
			alerter.l7info(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.erase.finished",
					request.getEraseType(),
					Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
					StringUtils.toString(cartridge));
			try {
				// Outside a job (getJob() null), a cartridge that this operation loaded from a
				// slot is unloaded again. A cartridge that was already in a drive has slot null
				// and stays where it is.
				if (drive != null && request.getJob() == null && slot != null) {
					if (TapeLibrarySlot.TYPE.MAIL_SLOT == slot.getType()) {
						// A mail slot is not used as the return target. A null slot is passed to
						// the unload instead.
						slot = null;
					}
					unloadTapeCartridgeOperation
							.run(UnloadTapeCartridgeRequest.createRequestForOperation(cartridge, slot, ErrorInfoRequest.ACTION.ERASE));
					drive = gr.reattach(drive);
				}
			} catch (Throwable t) {
				// A failed unload is only logged. The success events have already been sent and
				// the erase is not reported as failed.
				alerter.error(t);
			}
		} catch (Throwable t) {
			alerter.l7error(Options.prefixedBy(library, drive, cartridge), "services.tape.cartridge.erase.failed", Utils.getDescription(t));
			alerter.error(t);
			// This text becomes both the failed event's reason and the message of the exception
			// thrown to the caller.
			String failedReason = "";
			if (t instanceof DuplicateOperationException) {
				// update de-lock cartridge
				cartridge = tapeCartridgeService.updateStatus(cartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);
				failedReason = Utils.getDescription(t);
			} else {
				// For any other failure, error info supplies the alert text and an alarm. These
				// give the cartridge's failed state.
				ErrorInfoResponse response = getErrorInfo(t, request.getJob(), library, drive, null, cartridge, ErrorInfoRequest.ACTION.ERASE);
				failedReason = response.getAlert();
				// special state
				TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo = getGeneralState(t, response.getAlarm());
				cartridge = tapeCartridgeService.updateOnFailedAction(cartridge, stateInfo);
				// A write-protect failure also marks the cartridge as protected.
				if (isFailedByWriteProtected(t)) {
					tapeCartridgeService.updateProtect(cartridge.getId(), true);
				}
				// Check if the failure is caused by move operation and alert about it properly
				// If the move operation fails there could be path failure alarms, but they should not be associated with cartridges
				if (!(t instanceof TapeLibraryMoveCartridgeException)) {
					// Failures of a move can raise path alarms, which are not attached to the
					// cartridge. A cartridge alarm is raised only for other failures.
					createCartridgeAlarm(stateInfo, response.getAlarm(), getAlarmSource(request.getJob()));
				}
			}
			// create an activity event
			alerter.eventInfo(EventConstants.SOURCE.TAPE,
					new TapeLibraryEraseCartridgeFailedEvent(cartridge, operationUuid, failedReason, request.getInitiator(), request.getInitiatorUser()));
			// Callers get only the reason text. The original throwable was logged above.
			throw new TapeLibraryServiceException(failedReason);
		} finally {
			operationService.unregister(operation);
			// Runs on both success and failure and receives whatever locks were taken, including
			// null when locking was skipped or never reached.
			tapeLibraryOperationService.clearOperationInQueue(library, cartridge, locks, "erase");
		}
	}
}
