/*
 * Keeps each drive's entered values as desired values beside the values in use, and records what
 * is pending in the change status of StateInfo. create sets CREATE_PENDING; an update with
 * critical changes sets CHANGE_PENDING unless creation is still pending; rollback either removes a
 * drive still pending creation or reverts it and sets NONE. create and update both copy the
 * request through applyDesiredValues, refuse duplicates, save and flush, and hand any needed
 * attach to attachInBackground, which queues it after the commit. Each public method runs in its
 * own new transaction.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.core.call.SaveTapeDeviceRequest;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.AttachTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.CreateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.call.UpdateTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates and edits standalone drives and rolls an edit back. Values entered by the user are kept
 * as desired values; the drive is then attached with them in the background, and the values
 * become the ones in use once that attach succeeds.
 */
@Component
public class ManageTapeDriveOperation extends AbstractTapeDriveOperation {

	/**
	 * REQUIRES_NEW suspends any caller transaction, so the new drive is committed or rolled back
	 * on its own. rollbackFor Throwable makes checked exceptions, such as the duplication error
	 * below, roll it back too.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
	public TapeDrive create(CreateTapeDriveRequest request) throws Throwable {
		TapeDrive drive = new TapeDrive();
		applyDesiredValues(drive, request);
		// Until the first attach, the values in use are the entered ones.
		drive.applyEditChanges();
		drive.setAdded(DatetimeUtils.getCurrentDatetime());
		// A new drive starts healthy, unattached, at progress 0 and CREATE_PENDING. Rollback
		// relies on CREATE_PENDING to delete the drive instead of reverting it.
		drive.setStateInfo(new StateInfo()
				.setState(Stateful.STATE.OK)
				.setStatus(StateInfo.STATUS.NONE)
				.setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
				.setProgress(0)
				.setAttached(false));
		// Checked before the first save, so a refused duplicate is never stored.
		if (tapeDriveService.isDuplicated(drive)) {
			throw new TapeDriveServiceException(Lang.get("services.tape.drive.duplication"));
		}
		drive = gr.saveAndFlush(drive);
		alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.created", drive.toString());
		// Called with the instance returned by saveAndFlush, so the attach request carries the
		// stored drive.
		attachInBackground(drive);
		return drive;
	}

	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
	public TapeDrive update(UpdateTapeDriveRequest request) throws Throwable {
		TapeDrive drive = gr.get(TapeDrive.class, request.getId());
		if (drive == null) {
			throw new TapeDriveServiceException(Lang.get("services.tape.drive.not.found", request.getId()));
		}
		// Writes the request onto the managed entity; if the duplication check then throws, the
		// transaction rolls back and those values are not kept.
		applyDesiredValues(drive, request);
		if (tapeDriveService.isDuplicated(drive)) {
			throw new TapeDriveServiceException(Lang.get("services.tape.drive.duplication"));
		}
		if (drive.areCriticalChanges()) {
			// Another transporter, path or device: the drive must be attached with the new values.
			if (!drive.getStateInfo().getChangeStatus().createIsPending()) {
				// A drive still waiting for its first attach keeps CREATE_PENDING, so a later
				// rollback still removes it instead of reverting to values that were never
				// attached.
				drive.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
			}
			drive = gr.saveAndFlush(drive);
			alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.updated.pending", drive.toString());
			attachInBackground(drive);
		} else {
			// Non-critical edits take effect at once with no attach, and only this branch stamps
			// the update time.
			drive.applyEditChanges();
			drive.setUpdated(DatetimeUtils.getCurrentDatetime());
			drive = gr.saveAndFlush(drive);
			alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.updated", drive.toString());
		}
		return drive;
	}

	/**
	 * Drops a pending edit (the desired values go back to those in use); a drive whose creation
	 * never succeeded is removed.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
	public void rollback(TapeDrive tapeDrive) throws TapeDriveServiceException {
		// A drive that no longer exists needs no rollback, so null returns without error.
		TapeDrive drive = gr.reattach(tapeDrive);
		if (drive == null) {
			return;
		}
		if (drive.getStateInfo().getChangeStatus().createIsPending()) {
			alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.rollback.remove", drive.getName());
			tapeDriveService.remove(drive);
			return;
		}
		// Desired values go back to those in use, and the pending status and any alert are
		// cleared.
		drive.rollbackEditChanges();
		drive.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setAlert(null);
		gr.saveAndFlush(drive);
		alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.rollback", drive.getName());
	}

	/**
	 * Shared by create and update through their common request type. The transporter must exist,
	 * but location, offline location and media pool are stored as whatever the lookup returns,
	 * with no not-found check; compression defaults to ENABLED when not given.
	 */
	private void applyDesiredValues(TapeDevice device, SaveTapeDeviceRequest request) throws TapeDriveServiceException {
		TransporterHost transporter = gr.get(TransporterHost.class, request.getTransporterId());
		if (transporter == null) {
			throw new TapeDriveServiceException(Lang.get("services.tape.device.transporter.not.found", String.valueOf(request.getTransporterId())));
		}
		device.setNameDesired(request.getName())
				.setUuidDesired(request.getUuid())
				.setPathDesired(request.getPath())
				.setDeviceNameDesired(request.getDeviceName())
				.setAssignedTransporterDesired(transporter)
				.setCompressionDesired(request.getCompression() == null ? TapeDevice.TAPE_COMPRESSION.ENABLED : request.getCompression())
				.setLocationDesired(gr.get(TapeLocation.class, request.getLocationId()))
				.setDefaultOfflineLocationDesired(gr.get(TapeLocation.class, request.getOfflineLocationId()))
				.setDefaultMediaPoolDesired(gr.get(TapeMediaPool.class, request.getMediaPoolId()));
		// Block size is written straight to the device, not as a desired value, and only when
		// positive: 0 or -1 keeps the current size, while 65536 replaces it.
		if (request.getBlockSize() > 0) {
			device.setBlockSize(request.getBlockSize());
		}
	}

	private void attachInBackground(TapeDrive drive) throws TapeDriveServiceException {
		AttachTapeDriveRequest attachRequest = new AttachTapeDriveRequest().setTapeDrive(drive).setUseDesiredValues(true);
		attachRequest.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
		// queued once the saving transaction has committed, so the background attach finds the device
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			// With no transaction synchronization active there is no commit to wait for, so the
			// attach is requested at once.
			tapeDriveService.attach(attachRequest);
			return;
		}
		// afterCommit runs only when the commit succeeds, so a rolled-back save never triggers an
		// attach.
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void afterCommit() {
				// The save is already committed here, so a failed attach request can only be
				// reported, not undo it.
				try {
					tapeDriveService.attach(attachRequest);
				} catch (TapeDriveServiceException e) {
					alerter.error(e);
				}
			}
		});
	}
}
