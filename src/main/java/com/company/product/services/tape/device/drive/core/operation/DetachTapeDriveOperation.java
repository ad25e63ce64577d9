/*
 * Detaches one standalone drive under an exclusive lock, as an operation registered for the drive.
 * The transporter step runs only for a drive marked attached, and its failure is swallowed: it is
 * logged, an alarm is raised for it, and the drive's cartridges are updated as for a detached
 * device. Afterwards the drive is recorded as detached and its state set to OK; only a refused
 * lock or a failure in these later steps escapes, and the finally unregisters and unlocks on every
 * path.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.DetachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

/**
 * Detaches a standalone drive: releases it on the transporter and takes its cartridges offline.
 * The drive is recorded as detached with the request's reason even when the transporter cannot be
 * reached; that failure is raised as an alarm.
 */
@Component
public class DetachTapeDriveOperation extends AbstractTapeDriveOperation {

	public void run(DetachTapeDriveRequest request) throws Throwable {
		TapeDrive drive = gr.reattach(request.getTapeDrive());
		LockContainer locks = null;
		Operation operation = null;
		try {
			alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.detach.starts", request.getInitiator(), request.getDetachReason());
			locks = tapeDriveService.lockExclusive(drive, tapeDriveService.toLockOwner(Lang.get("services.tape.drive.detach.lock.owner")),
					LockingConstants.LOCK_REASON.DETACH_TAPE_DEVICE);
			// There is no catch here, so a refused lock leaves the drive's attached flag and state
			// untouched.
			if (locks == null || !locks.granted()) {
				throw new TapeDriveServiceException(Lang.get("services.tape.device.is.busy", drive.getName()));
			}
			operation = new Operation(Lang.get("services.tape.drive.detach.operation", drive.getName()), getProgressListener());
			operationService.registerUnique(InventoryTypeService.toVid(drive), operation);
			drive = gr.reattach(drive);
			// A drive not marked attached skips the transporter step but is still recorded as
			// detached with the reason below.
			if (Boolean.TRUE.equals(drive.getStateInfo().getAttached())) {
				try {
					detachTapeDrive(drive, operation.getProgressListener());
				} catch (Throwable t) {
					alerter.l7warn(Options.prefixedBy(drive), "services.tape.drive.detach.failed", Utils.getDescription(t));
					createAlarmDetach(drive, t, request.isSilent());
					tapeCartridgeService.updateCartridgesOnDeviceDetachedOrRemoved(drive);
				}
			}
			// Example: a request with no detach reason records USER; one carrying AUTO keeps AUTO.
			StateInfo.DETACH_REASON reason = request.getDetachReason() == null ? StateInfo.DETACH_REASON.USER : request.getDetachReason();
			tapeDriveService.setAttached(drive, false, reason);
			tapeDriveService.setState(drive, Stateful.STATE.OK);
			alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.detach.finished", reason);
		} finally {
			operationService.unregister(operation);
			lockService.unlock(locks);
		}
	}
}
