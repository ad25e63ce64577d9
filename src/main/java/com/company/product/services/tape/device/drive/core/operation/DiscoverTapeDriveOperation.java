/*
 * Refreshes one standalone drive under an exclusive lock, as an operation registered for the
 * drive. The drive is marked updating, discovered, then set OK; a detached drive is refused unless
 * the request ignores that, and a busy drive can be skipped instead of failing. Every failure is
 * logged and rethrown, but only a run that held the lock raises the alarm and marks the drive
 * inaccessible; the finally unregisters and unlocks on every path.
 */
package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.Utils;

import org.springframework.stereotype.Component;

/**
 * Discovers (refreshes) a standalone drive: reads the drive and the cartridge in it. A failure
 * makes the drive inaccessible and raises the alarm worked out for it.
 */
@Component
public class DiscoverTapeDriveOperation extends AbstractTapeDriveOperation {

	public void run(DiscoverTapeDriveRequest request) throws Throwable {
		TapeDrive drive = gr.reattach(request.getTapeDrive());
		LockContainer locks = null;
		Operation operation = null;
		try {
			// This throw lands in the catch with no lock taken, so it is logged and rethrown with
			// no alarm or state change.
			if (!Boolean.TRUE.equals(drive.getStateInfo().getAttached()) && !request.isIgnoreDetached()) {
				throw new TapeDriveServiceException(Lang.get("services.tape.drive.is.detached", drive.getName()));
			}
			// A request tied to a job locks with the reason derived from that job; otherwise the
			// refresh reason is used.
			LockingConstants.LOCK_REASON lockReason = request.getJob() != null ? tapeService.getLockReason(request.getJob())
					: LockingConstants.LOCK_REASON.REFRESH_TAPE_DEVICE;
			locks = tapeDriveService.lockExclusive(drive, tapeDriveService.toLockOwner(Lang.get("services.tape.drive.discover.lock.owner")), lockReason);
			if (locks == null || !locks.granted()) {
				// The skip returns normally with no operation registered, which is how the
				// discover-all loop avoids counting a busy drive as failed.
				if (request.isSkipOnLockFail()) {
					alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.discover.skipped.busy");
					return;
				}
				throw new TapeDriveServiceException(Lang.get("services.tape.device.is.busy", drive.getName()));
			}
			ProgressListener pl = getProgressListener(null, drive, PlatformEventConstants.TYPE.EVENT);
			operation = new Operation(Lang.get("services.tape.drive.discover.operation", drive.getName()), pl);
			operationService.registerUnique(InventoryTypeService.toVid(drive), operation);
			tapeDriveService.setStatus(drive, StateInfo.STATUS.UPDATING);
			discoverTapeDrive(drive, pl);
			tapeDriveService.setState(drive, Stateful.STATE.OK);
			alerter.l7info(Options.prefixedBy(drive), "services.tape.drive.discover.finished", operation.getDurationSeconds());
		} catch (Throwable t) {
			alerter.l7error(Options.prefixedBy(drive), "services.tape.drive.discover.failed", Utils.getDescription(t));
			alerter.error(t);
			if (locks != null && locks.granted()) {
				ErrorInfoResponse response = getErrorInfo(t, request.getJob(), drive, null, ErrorInfoRequest.ACTION.REFRESH);
				// The alarm is raised only when the error info supplies one and the request is not
				// silent; the inaccessible state below is set either way.
				if (response.getAlarm() != null && !request.isSilent()) {
					alerter.alarmError(getAlarmSource(request.getJob()), response.getAlarm());
				}
				// A failure to set the state is only logged, so the original exception is the one
				// rethrown.
				try {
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
