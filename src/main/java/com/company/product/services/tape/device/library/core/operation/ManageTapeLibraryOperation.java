/*
 * Keeps desired values next to the values in use. Both create and update first write the request
 * into the desired fields, each in its own new transaction. create applies them at once with
 * applyEditChanges and saves the transporter's changer and drives as in-use rows. update applies
 * them directly only when neither areCriticalChanges nor a hardware difference holds; otherwise it
 * marks the change as pending and stores desired changer and drive rows. Each background attach is
 * queued to run after the saving transaction commits. rollback undoes a pending change, or removes
 * a library whose creation is still pending.
 */
package com.company.product.services.tape.device.library.core.operation;

import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.core.call.SaveTapeDeviceRequest;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryChangerInfoDto;
import com.company.product.services.tape.core.dto.PhysicalTapeLibraryDriveInfoDto;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.TapeLibraryServiceException;
import com.company.product.services.tape.device.library.core.call.AttachTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.CreateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.UpdateTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Creates and edits tape libraries and rolls an edit back. A new library gets its changer and
 * drives as found on the transporter; an edit that changes the transporter, changer or drives
 * keeps them as desired rows until the library is attached with them (then they replace the
 * current ones). The library is attached in the background after a create or such an edit.
 */
@Component("ManageTapeLibraryOperation")
public class ManageTapeLibraryOperation extends AbstractTapeLibraryOperation {

	/**
	 * A new library starts with attached false and CREATE_PENDING, so a failing first attach can
	 * be undone by removing it. The duplicate check runs on the applied values before anything is
	 * saved. The library is flushed first so that the changer and drive rows can refer to it;
	 * those rows are saved as in use (desired false).
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
	public TapeLibrary create(CreateTapeLibraryRequest request) throws Throwable {
		TapeLibrary library = new TapeLibrary();
		applyDesiredValues(library, request, request.getChanger());
		library.applyEditChanges();
		library.setAdded(DatetimeUtils.getCurrentDatetime());
		library.setStateInfo(new StateInfo()
				.setState(Stateful.STATE.OK)
				.setStatus(StateInfo.STATUS.NONE)
				.setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
				.setProgress(0)
				.setAttached(false));
		if (tapeLibraryService.isDuplicated(library)) {
			throw new TapeLibraryServiceException(Lang.get("services.tape.library.duplication"));
		}
		library = gr.saveAndFlush(library);
		saveChangerAndDrives(library, request.getChanger(), false);
		alerter.l7info(Options.prefixedBy(library), "services.tape.library.created", library.toString());
		attachInBackground(library);
		return library;
	}

	/**
	 * The edit becomes pending when areCriticalChanges reports it or the changer or drives differ;
	 * otherwise the values are applied and saved with no attach. A library still CREATE_PENDING
	 * keeps that status, so a later rollback still removes it.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
	public TapeLibrary update(UpdateTapeLibraryRequest request) throws Throwable {
		TapeLibrary library = gr.get(TapeLibrary.class, request.getId());
		if (library == null) {
			throw new TapeLibraryServiceException(Lang.get("services.tape.library.not.found", request.getId()));
		}
		applyDesiredValues(library, request, request.getChanger());
		if (tapeLibraryService.isDuplicated(library)) {
			throw new TapeLibraryServiceException(Lang.get("services.tape.library.duplication"));
		}
		// A request without changer info never counts as a hardware change. Example: the same
		// changer path with drive paths [d0, d1] against in-use [d0] gives true.
		boolean hardwareChanged = request.getChanger() != null && hasOtherHardware(library, request.getChanger());
		if (library.areCriticalChanges() || hardwareChanged) {
			if (!library.getStateInfo().getChangeStatus().createIsPending()) {
				library.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
			}
			library = gr.saveAndFlush(library);
			if (hardwareChanged) {
				// Earlier desired rows of a previous edit are replaced.
				gr.removeByAttribute(TapeLibraryChanger.class, null, TapeLibraryChanger.LIBRARY_FIELD, library, TapeLibraryChanger.DESIRED_FIELD, true);
				gr.removeByAttribute(TapeLibraryDrive.class, null, TapeLibraryDrive.LIBRARY_FIELD, library, TapeLibraryDrive.DESIRED_FIELD, true);
				saveChangerAndDrives(library, request.getChanger(), true);
			}
			alerter.l7info(Options.prefixedBy(library), "services.tape.library.updated.pending", library.toString());
			attachInBackground(library);
		} else {
			library.applyEditChanges();
			library.setUpdated(DatetimeUtils.getCurrentDatetime());
			library = gr.saveAndFlush(library);
			alerter.l7info(Options.prefixedBy(library), "services.tape.library.updated", library.toString());
		}
		return library;
	}

	/**
	 * Drops a pending edit: desired values go back to those in use and desired changer, drives and
	 * slots are deleted. A library whose creation never succeeded is removed.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
	public void rollback(TapeLibrary tapeLibrary) throws TapeLibraryServiceException {
		// A library that no longer exists makes the rollback a no-op.
		TapeLibrary library = gr.reattach(tapeLibrary);
		if (library == null) {
			return;
		}
		// The method returns right after the removal, so no revert is attempted on the deleted
		// entity.
		if (library.getStateInfo().getChangeStatus().createIsPending()) {
			alerter.l7info(Options.prefixedBy(library), "services.tape.library.rollback.remove", library.getName());
			tapeLibraryService.remove(library);
			return;
		}
		gr.removeByAttribute(TapeLibraryChanger.class, null, TapeLibraryChanger.LIBRARY_FIELD, library, TapeLibraryChanger.DESIRED_FIELD, true);
		gr.removeByAttribute(TapeLibraryDrive.class, null, TapeLibraryDrive.LIBRARY_FIELD, library, TapeLibraryDrive.DESIRED_FIELD, true);
		// The library is reattached after the bulk deletes, so the entity edited below reflects
		// the database once the desired rows are gone.
		library = gr.reattach(library);
		library.rollbackEditChanges();
		// Clearing the change status and the alert ends the pending state that update set.
		library.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setAlert(null);
		gr.saveAndFlush(library);
		alerter.l7info(Options.prefixedBy(library), "services.tape.library.rollback", library.getName());
	}

	/**
	 * Path, UUID and device name come from the request when set, else from the changer info, else
	 * null. Compression defaults to ENABLED, and location, offline location and media pool are
	 * looked up by id. An unknown transporter throws before any field is touched.
	 */
	private void applyDesiredValues(TapeDevice device, SaveTapeDeviceRequest request, PhysicalTapeLibraryChangerInfoDto changer)
			throws TapeLibraryServiceException {
		TransporterHost transporter = gr.get(TransporterHost.class, request.getTransporterId());
		if (transporter == null) {
			throw new TapeLibraryServiceException(Lang.get("services.tape.device.transporter.not.found", String.valueOf(request.getTransporterId())));
		}
		String path = request.getPath() != null ? request.getPath() : changer == null ? null : changer.getPath();
		String uuid = request.getUuid() != null ? request.getUuid() : changer == null ? null : changer.getUuid();
		String deviceName = request.getDeviceName() != null ? request.getDeviceName() : changer == null ? null : changer.getDeviceName();
		device.setNameDesired(request.getName())
				.setUuidDesired(uuid)
				.setPathDesired(path)
				.setDeviceNameDesired(deviceName)
				.setAssignedTransporterDesired(transporter)
				.setCompressionDesired(request.getCompression() == null ? TapeDevice.TAPE_COMPRESSION.ENABLED : request.getCompression())
				.setLocationDesired(gr.get(TapeLocation.class, request.getLocationId()))
				.setDefaultOfflineLocationDesired(gr.get(TapeLocation.class, request.getOfflineLocationId()))
				.setDefaultMediaPoolDesired(gr.get(TapeMediaPool.class, request.getMediaPoolId()));
		// The block size changes only for a positive value, and it is set directly rather than as
		// a desired value.
		if (request.getBlockSize() > 0) {
			device.setBlockSize(request.getBlockSize());
		}
	}

	/**
	 * Whether the changer or drives entered differ from those in use.
	 */
	private boolean hasOtherHardware(TapeLibrary library, PhysicalTapeLibraryChangerInfoDto changer) throws Throwable {
		// Only the first in-use changer is compared; having no in-use changer, or a different
		// path, counts as different hardware.
		List<TapeLibraryChanger> changers = tapeLibraryService.getChangers(library, false);
		if (changers.isEmpty() || !Objects.equals(changers.get(0).getPath(), changer.getPath())) {
			return true;
		}
		List<String> paths = new ArrayList<>();
		if (changer.getDrives() != null) {
			for (PhysicalTapeLibraryDriveInfoDto drive : changer.getDrives()) {
				paths.add(drive.getPath());
			}
		}
		// ArrayList.equals compares element by element in order, so the same drives listed in
		// another order also count as different.
		return !paths.equals(tapeLibraryService.getDrivePathsForPluginService(library));
	}

	/**
	 * Does nothing without changer info. Path and UUID are stored as given, while a missing device
	 * name, SCSI address or serial number is stored as an empty string.
	 */
	private void saveChangerAndDrives(TapeLibrary library, PhysicalTapeLibraryChangerInfoDto changer, boolean desired) {
		if (changer == null) {
			return;
		}
		gr.save(new TapeLibraryChanger()
				.setLibrary(library)
				.setPath(changer.getPath())
				.setUuid(changer.getUuid())
				.setDeviceName(nonNull(changer.getDeviceName()))
				.setAddress(nonNull(changer.getScsiAddress()))
				.setSerialNumber(nonNull(changer.getSerialNumber()))
				.setDesired(desired));
		if (changer.getDrives() == null) {
			return;
		}
		int index = 0;
		for (PhysicalTapeLibraryDriveInfoDto drive : changer.getDrives()) {
			gr.save(new TapeLibraryDrive()
					.setLibrary(library)
					.setIndex(drive.getIndex() != null ? drive.getIndex() : index)
					.setPath(drive.getPath())
					.setUuid(drive.getUuid())
					.setDeviceName(nonNull(drive.getDeviceName()))
					.setAddress(nonNull(drive.getScsiAddress()))
					.setSerialNumber(nonNull(drive.getSerialNumber()))
					.setDesired(desired));
			index++;
		}
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * The attach uses the desired values, runs asynchronously and is attributed to the user.
	 */
	private void attachInBackground(TapeLibrary library) throws TapeLibraryServiceException {
		AttachTapeLibraryRequest attachRequest = new AttachTapeLibraryRequest().setTapeLibrary(library).setUseDesiredValues(true);
		attachRequest.setAsync(true).setInitiator(AbstractRequest.INITIATOR.USER);
		// queued once the saving transaction has committed, so the background attach finds the device
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			// With no synchronization active there is nothing to wait for, so the attach is
			// requested at once and its exception reaches the caller.
			tapeLibraryService.attach(attachRequest);
			return;
		}
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void afterCommit() {
				try {
					tapeLibraryService.attach(attachRequest);
				} catch (TapeLibraryServiceException e) {
					alerter.error(e);
				}
			}
		});
	}
}
