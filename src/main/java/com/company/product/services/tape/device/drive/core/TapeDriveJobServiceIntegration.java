/*
 * Implements the job-run hooks of the tape device job integration for a standalone drive, calling
 * on the drive, plugin and cartridge services. Before a run the drive is discovered synchronously
 * as a silent system request. Free space is read from the plugin's drive info and copied into the
 * cartridge header. Moving or ejecting the cartridge after a run only logs that it stays in the
 * drive. Each read or write step of a job becomes one of eight activity events, chosen by action
 * and type and published on the tape source.
 */
package com.company.product.services.tape.device.drive.core;

import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoRequest;
import com.company.product.api.plugin.features.tape.drive.call.GetDriveInfoResponse;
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
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.Drive;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.drive.core.call.DiscoverTapeDriveRequest;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeStoppedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveReadCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeFailedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeStartedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeStoppedEvent;
import com.company.product.services.tape.device.drive.core.event.activity.TapeDriveWriteCartridgeSucceededEvent;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * What a job run asks of a standalone drive: refresh it before the run, read the free space of its
 * cartridge, and report the job's reads and writes as tape activities. The cartridge of a
 * standalone drive stays in it after the run; the operator changes it.
 */
@Service
public class TapeDriveJobServiceIntegration implements TapeDeviceJobServiceIntegration {

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterTape")
	private Alerter alerter;

	/**
	 * The three lazy fields get proxies that resolve the real bean at the first call rather than
	 * when this service is created.
	 */
	@Autowired
	@Lazy
	private TapeDriveService tapeDriveService;

	@Autowired
	@Lazy
	private TapeDrivePluginService tapeDrivePluginService;

	@Autowired
	@Lazy
	private TapeCartridgeDiscoverService tapeCartridgeDiscoverService;

	@Override
	public void refreshDeviceBeforeJobRun(Job job, TapeDevice device) throws Throwable {
		// The cast requires the device to be a TapeDrive; any other device type throws
		// ClassCastException here.
		DiscoverTapeDriveRequest request = new DiscoverTapeDriveRequest().setTapeDrive((TapeDrive) device);
		request.setJob(job);
		// Not async, so discovery runs in the caller's thread and has finished before the job run
		// goes on.
		request.setAsync(false).setSilent(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
		tapeDriveService.discover(request);
	}

	@Override
	public void updateTapeFreeSpace(Drive drive, TapeCartridge cartridge) throws Throwable {
		TapeDrive tapeDrive = gr.reattach((TapeDrive) drive);
		// This one-argument lookup uses the drive's current path, uuid and transporter and returns
		// the kept plugin service when one exists. It throws if the drive is gone or has no
		// transporter.
		GetDriveInfoResponse response = tapeDrivePluginService.getPluginTapeDriveService(tapeDrive.getId())
				.getDriveInfo(new GetDriveInfoRequest());
		// With no drive info or no cartridge reported, the cartridge is left unchanged and only an
		// info message is logged; no exception is raised.
		if (response == null || response.getCartridge() == null) {
			alerter.l7info(Options.prefixedBy(tapeDrive, cartridge), "services.tape.drive.free.space.unknown");
			return;
		}
		tapeCartridgeDiscoverService.updateCartridgeHeader(cartridge, response.getCartridge(), true);
		// The logged free space is the value the plugin reported, the same one just copied into
		// the header.
		alerter.l7info(Options.prefixedBy(tapeDrive, cartridge), "services.tape.drive.free.space.updated",
				response.getCartridge().getFreeSpace());
	}

	/**
	 * A standalone drive has no slot to put the cartridge into: it stays in the drive.
	 */
	@Override
	public void moveCartridgeAfterJobRunFinish(Job job, TapeCartridge cartridge) {
		// Only a log entry: no cartridge or drive state changes after the run.
		alerter.l7info(Options.prefixedBy(job, cartridge), "services.tape.drive.cartridge.stays.in.drive");
	}

	@Override
	public void ejectCartridge(Job job, TapeCartridge cartridge) {
		// Like moveCartridgeAfterJobRunFinish, an eject only logs; the cartridge is not taken out.
		alerter.l7info(Options.prefixedBy(job, cartridge), "services.tape.drive.cartridge.stays.in.drive");
	}

	@Override
	public void generateActivity(TapeCartridge cartridge, String operationUuid, AbstractTapeJobEvent.ACTION action,
			AbstractTapeJobEvent.TYPE type, String reason, Event lastAlarm, AbstractRequest.INITIATOR initiator,
			BasicAccountInfo initiatorUser) {
		BasicEvent event;
		// Any action other than READ, including null, is handled as a write.
		boolean read = AbstractTapeJobEvent.ACTION.READ == action;
		// STARTED, OK and STOPPED each map to their own event; every other type falls to the
		// failed event. Example: action WRITE with type OK gives
		// TapeDriveWriteCartridgeSucceededEvent. A null type throws NullPointerException here.
		switch (type) {
			case STARTED:
				event = read ? new TapeDriveReadCartridgeStartedEvent(cartridge, operationUuid, initiator, initiatorUser)
						: new TapeDriveWriteCartridgeStartedEvent(cartridge, operationUuid, initiator, initiatorUser);
				break;
			case OK:
				event = read ? new TapeDriveReadCartridgeSucceededEvent(cartridge, operationUuid, initiator, initiatorUser)
						: new TapeDriveWriteCartridgeSucceededEvent(cartridge, operationUuid, initiator, initiatorUser);
				break;
			case STOPPED:
				event = read ? new TapeDriveReadCartridgeStoppedEvent(cartridge, operationUuid, initiator, initiatorUser)
						: new TapeDriveWriteCartridgeStoppedEvent(cartridge, operationUuid, initiator, initiatorUser);
				break;
			// Only the failed events take reason and lastAlarm; the other cases ignore both.
			default:
				event = read ? new TapeDriveReadCartridgeFailedEvent(cartridge, operationUuid, reason, lastAlarm, initiator, initiatorUser)
						: new TapeDriveWriteCartridgeFailedEvent(cartridge, operationUuid, reason, lastAlarm, initiator, initiatorUser);
				break;
		}
		// Exactly one event is published per call.
		alerter.eventInfo(EventConstants.SOURCE.TAPE, event);
	}
}
