/*
 * Base for tape device operations that supplies progress listeners and raises device and cartridge
 * alarms through the inherited alerter. The listener built from an event forwards each progress
 * value both to tapeService for the device and to the optional tracking event, running that work
 * under the system account's tenant. The alarm helpers choose the event class and severity, and
 * getAlarmSource chooses JOB or TAPE depending on whether a job exists.
 */
package com.company.product.services.tape.device.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.EventError221;
import com.company.product.services.tape.core.event.EventError222;
import com.company.product.services.tape.core.operation.AbstractTapeOperation;
import com.company.product.services.tape.device.core.model.TapeDevice;

public abstract class AbstractTapeDeviceOperation extends AbstractTapeOperation {

	protected ProgressListener getProgressListener(@N final AbstractEvent toCreate, final TapeDevice tapeDevice, PlatformEventConstants.TYPE eventType) {
		// A tracking event is created only when toCreate is given: TYPE.EVENT makes an info event
		// and any other type an info alarm; with null, the listener updates only the device
		// progress.
		Event event =  toCreate!=null? (eventType==PlatformEventConstants.TYPE.EVENT?alerter.eventInfo(EventConstants.SOURCE.TAPE, toCreate):alerter.alarmInfo(EventConstants.SOURCE.TAPE, toCreate)):null;
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		// Each reported value, within the 0 to 100 bounds given to create, is handled under the
		// system tenant. The device update and the event update are caught separately, so a
		// failure in one still lets the other run and is only passed to alerter.error.
		return ProgressListener.create(0, 100, progress -> new RunAsClosure() {
			@Override public <T> T execute() {
				try {
					tapeService.setProgress(tapeDevice, progress);
				}catch (Throwable t) {
					alerter.error(t);
				}
				if (event!=null) {
					try {
						alerter.updateProgressAndDescription(event, progress, null);
					} catch (EventServiceException e) {
						alerter.error(e);
					}
				}
				return null;
			}
		}.runAsSystemNoException(accountInfo.getTenantIdentifier()));
	}


	/**
	 * Listener with the same bounds and system run-as wrapping, but its closure does nothing, for
	 * callers that need a listener yet record no progress.
	 */
	protected ProgressListener getProgressListener() {
		BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
		return ProgressListener.create(0, 100, progress -> new RunAsClosure() {
			@Override public <T> T execute() {
				return null;
			}
		}.runAsSystemNoException(accountInfo.getTenantIdentifier()));
	}

	protected void createAlarmAttach(TapeDevice device, String reason, boolean silent) {
		// silent is passed to setTransient on the EventError221 built from device and reason
		// before it is raised as a warning alarm.
		alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError221(device, reason).setTransient(silent));
	}

	protected void createAlarmDetach(TapeDevice device, Throwable t, boolean silent) {
		alerter.alarmWarning(EventConstants.SOURCE.TAPE, new EventError222(device, t).setTransient(silent));
	}

	protected void createCartridgeAlarm(TapeCartridge.TAPE_CARTRIDGE_STATE_INFO stateInfo, BasicEvent event, EventConstants.SOURCE source) {
		// Only the ERROR state raises an error alarm; every other state, null included, raises a
		// warning.
		if (TapeCartridge.TAPE_CARTRIDGE_STATE_INFO.ERROR==stateInfo) {
			alerter.alarmError(source, event);
		}else {
			alerter.alarmWarning(source, event);
		}
	}

	protected EventConstants.SOURCE getAlarmSource(Job job) {
		// A null job means the alarm is attributed to the TAPE source.
		return job!=null?EventConstants.SOURCE.JOB:EventConstants.SOURCE.TAPE;
	}
}
