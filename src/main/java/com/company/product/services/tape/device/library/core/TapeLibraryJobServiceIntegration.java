/*
 * Implements the job-run hooks of a tape device for libraries by casting the generic device, drive
 * and cartridge to their library forms and handing each hook to a library service. The pre-run
 * refresh becomes a synchronous AUTO discovery of the library. The free-space update asks the
 * library's plugin service for the drive's state and stores the returned cartridge header. The
 * post-run move and the eject share one unload path, and job activities are turned into read or
 * write events posted through the tape alerter.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.library.call.GetDriveInfoResponse;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.TapeCartridgeDiscoverService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.call.DiscoverTapeLibraryRequest;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryReadCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeFailedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeStartedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeStoppedEvent;
import com.company.product.services.tape.device.library.core.event.activity.TapeLibraryWriteCartridgeSucceededEvent;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.operation.UnloadTapeCartridgeOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * What a job run asks of a tape library: refresh it before the run, read the free space of the
 * cartridge in a drive, put cartridges back into slots after the run, and report the job's reads
 * and writes as tape activities.
 */
@Service
public class TapeLibraryJobServiceIntegration implements TapeDeviceJobServiceIntegration {

	@Autowired
	private GenericResolver gr;

	/**
	 * Tape alerter: it carries the free-space log lines and every activity event built below.
	 */
	@Autowired
	@Qualifier("AlerterTape")
	private Alerter alerter;

	/**
	 * The lazily injected services are resolved by Spring on first use, not when this bean is
	 * built.
	 */
	@Autowired
	@Lazy
	private TapeLibraryService tapeLibraryService;

	@Autowired
	@Lazy
	private TapeLibraryPluginService tapeLibraryPluginService;

	@Autowired
	@Lazy
	private TapeCartridgeDiscoverService tapeCartridgeDiscoverService;

	@Autowired
	@Lazy
	private UnloadTapeCartridgeOperation unloadTapeCartridgeOperation;

	/**
	 * The device must be a TapeLibrary, or the cast below throws ClassCastException.
	 */
	@Override
	public void refreshDeviceBeforeJobRun(Job job, TapeDevice device) throws Throwable {
		// AUTO reads only what can be read without disturbing running operations, unlike FULL,
		// which locks the library exclusively.
		DiscoverTapeLibraryRequest request = new DiscoverTapeLibraryRequest()
				.setTapeLibrary((TapeLibrary) device)
				.setType(DiscoverTapeLibraryRequest.TYPE.AUTO);
		request.setJob(job);
		// With async false the discovery runs on this call and has finished before this method
		// returns.
		request.setAsync(false).setSilent(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
		tapeLibraryService.discover(request);
	}

	@Override
	public void updateTapeFreeSpace(Drive drive, TapeCartridge driveCartridge) throws Throwable {
		// The drive must be a TapeLibraryDrive; its library is reached through the re-attached
		// drive.
		TapeLibraryDrive libraryDrive = gr.reattach((TapeLibraryDrive) drive);
		TapeLibrary library = gr.reattach(libraryDrive.getLibrary());
		// the drive's cartridge may come unloaded: it is named in the log below
		TapeCartridge cartridge = gr.reattach(driveCartridge);
		// This is the kept plugin service for the library's values in use; it throws
		// TapeLibraryServiceException when the library is missing or has no transporter.
		com.company.product.api.plugin.features.tape.library.TapeLibraryService pluginService =
				tapeLibraryPluginService.getPluginTapeLibraryService(library.getId());
		GetDriveInfoResponse response = pluginService.getDriveInfo(
				new GetDriveInfoRequest(tapeLibraryPluginService.getPluginTapeDriveIdentifier(libraryDrive)));
		// When there is no answer or no cartridge in it, only the unknown-space line is logged and
		// the stored cartridge is left as it was.
		if (response == null || response.getCartridge() == null) {
			alerter.l7info(Options.prefixedBy(library, libraryDrive, cartridge), "services.tape.library.drive.free.space.unknown");
			return;
		}
		tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, response.getCartridge(), true);
		// The logged free space is the plugin's figure, the same value just passed to the header
		// update.
		alerter.l7info(Options.prefixedBy(library, libraryDrive, cartridge), "services.tape.library.drive.free.space.updated",
				response.getCartridge().getFreeSpace());
	}

	/**
	 * The cartridge goes back into a slot (the one it came from when free).
	 */
	@Override
	public void moveCartridgeAfterJobRunFinish(Job job, TapeCartridge cartridge) throws Throwable {
		// This hook and the eject below end in the same unload.
		unload(job, cartridge);
	}

	@Override
	public void ejectCartridge(Job job, TapeCartridge cartridge) throws Throwable {
		unload(job, cartridge);
	}

	/**
	 * Nothing happens when the cartridge cannot be re-attached or no drive holds it. Without a job
	 * the error action is WRITE; with a job it is WRITE when isBackupCopyToTape is true and READ
	 * otherwise.
	 */
	private void unload(Job job, TapeCartridge cartridge) throws Throwable {
		TapeCartridge local = gr.reattach(cartridge);
		if (local == null || tapeLibraryService.getDriveByInsertedCartridge(local) == null) {
			return;
		}
		// A null target slot leaves the choice of slot to the unload operation.
		UnloadTapeCartridgeRequest request = UnloadTapeCartridgeRequest.createRequestForOperation(local, null,
				job == null || job.isBackupCopyToTape() ? ErrorInfoRequest.ACTION.WRITE : ErrorInfoRequest.ACTION.READ);
		request.setJob(job);
		request.setBindToThread(true);
		// a job's run holds the drive and the cartridge itself (as for the load)
		request.setSkipLocking(job != null);
		// The factory set async false, so the unload has finished, or thrown, when this call
		// returns.
		unloadTapeCartridgeOperation.run(request);
	}

	/**
	 * A READ action picks the read events, and any other action picks the write events. STARTED,
	 * OK and STOPPED each map to their own event, and every other type falls to the failed event,
	 * which is the only one given the reason and last alarm. For example, WRITE with OK yields
	 * TapeLibraryWriteCartridgeSucceededEvent. A null type makes the switch throw
	 * NullPointerException.
	 */
	@Override
	public void generateActivity(TapeCartridge cartridge, String operationUuid, AbstractTapeJobEvent.ACTION action,
			AbstractTapeJobEvent.TYPE type, String reason, Event lastAlarm, AbstractRequest.INITIATOR initiator,
			BasicAccountInfo initiatorUser) {
		BasicEvent event;
		boolean read = AbstractTapeJobEvent.ACTION.READ == action;
		switch (type) {
			case STARTED:
				event = read ? new TapeLibraryReadCartridgeStartedEvent(cartridge, operationUuid, initiator, initiatorUser)
						: new TapeLibraryWriteCartridgeStartedEvent(cartridge, operationUuid, initiator, initiatorUser);
				break;
			case OK:
				event = read ? new TapeLibraryReadCartridgeSucceededEvent(cartridge, operationUuid, initiator, initiatorUser)
						: new TapeLibraryWriteCartridgeSucceededEvent(cartridge, operationUuid, initiator, initiatorUser);
				break;
			case STOPPED:
				event = read ? new TapeLibraryReadCartridgeStoppedEvent(cartridge, operationUuid, initiator, initiatorUser)
						: new TapeLibraryWriteCartridgeStoppedEvent(cartridge, operationUuid, initiator, initiatorUser);
				break;
			default:
				event = read ? new TapeLibraryReadCartridgeFailedEvent(cartridge, operationUuid, reason, lastAlarm, initiator, initiatorUser)
						: new TapeLibraryWriteCartridgeFailedEvent(cartridge, operationUuid, reason, lastAlarm, initiator, initiatorUser);
				break;
		}
		// The event is posted under the TAPE source.
		alerter.eventInfo(EventConstants.SOURCE.TAPE, event);
	}
}
