/*
 * Attaches one standalone drive under an exclusive lock, as an operation registered for the drive.
 * The change status read before locking picks the error-info action and whether desired values are
 * applied. An attached drive with nothing changed only has its state set to OK; otherwise any
 * current attachment is released, the drive is attached and its record updated. Failures are
 * rethrown after the catch's cleanup, and the finally unregisters and unlocks on every path.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.AttachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

/**
 * Attaches a standalone drive: creates it on the transporter, applies an edit, or attaches it
 * again, then reads the cartridge in it. A failure is shown on the drive as an alert and an alarm;
 * a drive whose creation failed loses the cartridges found for it.
 */
@Component
public class AttachTapeDriveOperation extends AbstractTapeDriveOperation {

	public void run(AttachTapeDriveRequest request) throws Throwable {
		TapeDrive drive = gr.reattach(request.getTapeDrive());
		LockContainer locks = null;
		Operation operation = null;
		StateInfo.CHANGE_STATUS changeStatus = drive.getStateInfo().getChangeStatus();
		// Example: a drive with a create pending gets CREATE even if a change is also pending; one
		// with only an edit pending gets EDIT; one with neither gets ATTACH.
		ErrorInfoRequest.ACTION action = changeStatus.createIsPending() ? ErrorInfoRequest.ACTION.CREATE
				: changeStatus.changeIsPending() ? ErrorInfoRequest.ACTION.EDIT : ErrorInfoRequest.ACTION.ATTACH;
		try {
			alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.attach.starts", request.getInitiator(), changeStatus, drive.toString());
			locks = tapeDriveService.lockExclusive(drive, tapeDriveService.toLockOwner(Lang.get("services.tape.drive.attach.lock.owner")),
					LockingConstants.LOCK_REASON.ATTACH_TAPE_DEVICE);
			// A refused lock is thrown into the catch with locks not granted, so the drive gets no
			// alert, alarm or state change there.
			if (locks == null || !locks.granted()) {
				throw new TapeDriveServiceException(Lang.get("services.tape.device.is.busy", drive.getName()));
			}
			drive = gr.reattach(drive);
			// Taken only when the drive is attached and has neither pending nor critical changes;
			// no operation is registered, and the finally still releases the lock.
			if (Boolean.TRUE.equals(drive.getStateInfo().getAttached()) && !changeStatus.hasChanges() && !drive.areCriticalChanges()) {
				tapeDriveService.setState(drive, Stateful.STATE.OK);
				return;
			}
			ProgressListener pl = getProgressListener(null, drive, PlatformEventConstants.TYPE.EVENT);
			operation = new Operation(Lang.get("services.tape.drive.attach.operation", drive.getName()), pl);
			operationService.registerUnique(InventoryTypeService.toVid(drive), operation);

			// Checked after the operation is registered, so a duplicate goes through the full
			// failure path: alert, alarm, detached and inaccessible.
			if (tapeDriveService.isDuplicated(drive)) {
				throw new TapeDriveServiceException(Lang.get("services.tape.drive.duplication"));
			}
			tapeDriveService.setStatus(drive, StateInfo.STATUS.UPDATING);
			if (Boolean.TRUE.equals(drive.getStateInfo().getAttached())) {
				// A failed release of the old attachment is only logged, so the fresh attach below
				// still runs.
				try {
					detachTapeDrive(drive, null);
				} catch (Throwable t) {
					alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.detach.failed", Utils.getMessage(t));
				}
			}
			// Desired values are forced whenever the change status held changes, even if the
			// request did not ask for them.
			boolean useDesiredValues = request.isUseDesiredValues() || changeStatus.hasChanges();
			// The attach gets the progress span 0 to 90; reaching 100 is reported separately once
			// the record is updated.
			attachTapeDrive(drive, pl.withSpan(0, 90), useDesiredValues);
			drive = tapeDriveService.updateAfterAttachSuccessfully(drive);
			tapeDriveService.setAttached(drive, true, null);
			drive = tapeDriveService.setState(drive, Stateful.STATE.OK);
			pl.report(100);
			alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.attach.finished", operation.getDurationSeconds(), drive.toString());
		} catch (Throwable t) {
			alerter.l7error(Options.prefixedBy(drive), "services.tape.drive.attach.failed", Utils.getDescription(t));
			alerter.error(t);
			// A refused lock leaves the cartridges to the operation that holds the drive.
			if (changeStatus.createIsPending() && locks != null && locks.granted()) {
				try {
					tapeDriveService.removeCartridgesOnAddingFailed(drive);
				} catch (Throwable t2) {
					alerter.error(t2);
				}
			}
			// Only a run that held the lock builds error info, an alert and an alarm, then records
			// the drive as detached with reason AUTO and inaccessible; a failure there is only
			// logged, so t stays the exception rethrown.
			if (locks != null && locks.granted()) {
				ErrorInfoResponse response = getErrorInfo(t, null, drive, null, action);
				createAlert(drive, changeStatus, response.getAlert() != null ? response.getAlert() : response.getReasonText());
				createAlarmAttach(drive, response.getReasonText(), request.isSilent());
				try {
					tapeDriveService.setAttached(drive, false, StateInfo.DETACH_REASON.AUTO);
					tapeDriveService.setState(drive, Stateful.STATE.INACCESSIBLE);
				} catch (Throwable t2) {
					alerter.error(t2);
				}
			}
			throw t;
		} finally {
			operationService.unregister(operation);
			lockService.unlock(locks);
		}
	}
}
