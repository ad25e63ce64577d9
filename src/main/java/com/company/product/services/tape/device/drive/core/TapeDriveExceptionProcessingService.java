/*
 * Turns a failure from a tape drive operation into an ErrorInfoResponse that holds an alarm event,
 * an alert text and a reason text. getErrorInfo sends plugin TapeExceptions to a switch on the
 * exception's reason code, and all other throwables to a check of their exception class. Both
 * paths fall back to the common handlers inherited from the base service for anything they do not
 * cover. The alarm class depends on the requested action and on whether the request has a
 * cartridge, and in some branches either the alarm or the alert stays null.
 */
package com.company.product.services.tape.device.drive.core;

import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.AbstractTapeExceptionProcessingService;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError182;
import com.company.product.services.tape.core.event.EventError216;
import com.company.product.services.tape.core.event.EventError217;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.device.drive.core.exception.TapeDriveBusyException;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.event.EventError211;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.operation.exception.DuplicateOperationException;

import org.springframework.stereotype.Service;

@Service
public class TapeDriveExceptionProcessingService extends AbstractTapeExceptionProcessingService {


	@Override
	public ErrorInfoResponse getErrorInfo(ErrorInfoRequest request) {
		// Plugin exceptions carry a reason code; everything else is classified by its class.
		if (request.getThrowable() instanceof TapeException) {
			return handlePluginException(request);
		}
		return handleException(request);
	}

	public ErrorInfoResponse handlePluginException(ErrorInfoRequest request) {
		// The casts assume the device is a TapeDrive, and drive must be non-null wherever its name
		// is read below; getErrorInfo only guarantees that the throwable is a TapeException.
		TapeException t = (TapeException) request.getThrowable();
		Job job = request.getJob();
		TapeDrive drive = (TapeDrive) request.getTapeDevice();
		TapeCartridge cartridge = request.getTapeCartridge();
		BasicEvent alarm = null;
		String alert = null;
		I18nKey reasonText = null;
		// Without a reason code there is nothing to switch on, so the common plugin handling
		// decides the response.
		if (t.getReason()==null){
			return handleCommonPluginException(request);
		}
		// Logged before the switch, so reasons that end in the common handler are logged too.
		alerter.l7error("services.tape.handle.plugin.exception", t.getReason());
		switch (t.getReason()) {

			case TAPE_DRIVE_BUSY:
				reasonText = getReasonText(REASON_ERROR.DRIVE_BUSY);
				// request.getAction() must not be null here, because a switch on a null enum
				// throws NullPointerException. For example, a busy drive during REFRESH gives
				// EventError216 naming the drive component; any other action gives EventError228
				// when a cartridge is present, and EventError257 otherwise.
				switch (request.getAction()) {
					case REFRESH:
						alarm = new EventError216(job, drive, getActionName(request.getAction()), getComponentName(COMPONENT.DRIVE));
						break;
					default:
						if (cartridge != null) {
							alarm = new EventError228(job, drive, cartridge, getActionName(request.getAction()), reasonText);
						} else {
							alarm = new EventError257(drive, getActionName(request.getAction()), reasonText);
							break;
						}
						break;
				}
				alert = Lang.get("services.tape.alert.sdrive.is.busy", drive.getName(), getDeviceType(drive));
				break;

			case TAPE_DRIVE_EMPTY:
				reasonText = getReasonText(REASON_ERROR.DRIVE_EMPTY);
				switch (request.getAction()) {
					case REFRESH:
						alarm = new EventError217(job, drive, getActionName(request.getAction()), getComponentName(COMPONENT.DRIVE), null, getReasonType(REASON_TYPE.EMPTY));
						break;
					case SCAN:
					case ERASE:
						alarm = new EventError182(job, drive, getActionName(request.getAction()), cartridge);
						break;
					default:
						if (cartridge != null) {
							alarm = new EventError228(job, drive, cartridge, getActionName(request.getAction()), reasonText);
						} else {
							alarm = new EventError257(drive, getActionName(request.getAction()), reasonText);
							break;
						}
						break;
				}
				alert = Lang.get("services.tape.alert.sdrive.is.empty", drive.getName(), getDeviceType(drive));
				break;

			case TAPE_UNDER_CALIBRATION:
				// Calibration reuses the drive-busy reason text, while the alert has its own
				// calibrating message.
				reasonText = getReasonText(REASON_ERROR.DRIVE_BUSY);
				if (cartridge != null) {
					alarm = new EventError228(job, drive, cartridge, getActionName(request.getAction()), reasonText);
				} else {
					alarm = new EventError257(drive, getActionName(request.getAction()), reasonText);
				}
				alert = Lang.get("services.tape.alert.sdrive.is.calibrating", drive.getName(), getDeviceType(drive));
				break;

			case DEVICE_REQUIRES_CLEANING:
				reasonText = getReasonText(REASON_ERROR.DEVICE_REQUIRE_CLEAN);
				switch (request.getAction()) {
					case REFRESH:
						alarm = new EventError211(job, drive, null);
						break;
					// For actions other than REFRESH no alarm is built, so the response carries
					// only the alert and the reason.
					default:
						break;
				}
				alert = Lang.get("services.tape.alert.sdrive.requires.cleaning", drive.getName(), getDeviceType(drive));
				break;

			case UNABLE_TO_REWIND:
				// The reason text comes from a helper given the drive and cartridge; no alert is
				// set for this reason, so the response's alert stays null.
				reasonText = getUnableToRewindReasonText(drive, cartridge, null);
				if (cartridge != null) {
					alarm = new EventError228(job, drive, cartridge, getActionName(request.getAction()), reasonText);
				} else {
					alarm = new EventError257(drive, getActionName(request.getAction()), reasonText);
				}
				break;

			default:
				// Reasons not listed here go to the common plugin handling.
				return handleCommonPluginException(request);
		}
		// reasonText is assigned in every case that reaches this point, and it is returned as a
		// string.
		return new ErrorInfoResponse(alarm, alert, reasonText.toString());
	}


	public ErrorInfoResponse handleException(ErrorInfoRequest request) {
		Throwable t = request.getThrowable();
		BasicEvent alarm = null;
		String alert = null;
		I18nKey reasonText = null;
		// Lock failures and duplicate operations are reported the same way as a busy drive, using
		// the request's device without a TapeDrive cast.
		if (t instanceof TapeDriveBusyException || t instanceof LockServiceException|| t instanceof DuplicateOperationException) {
			reasonText = getReasonText(REASON_ERROR.DRIVE_BUSY);
			alarm = new EventError257(request.getTapeDevice(), getActionName(request.getAction()), reasonText);
			alert = Lang.get("services.tape.alert.drive.busy");
		}else if (t instanceof TapeDriveRequireCleaningException) {
			// The drive is read from the exception rather than from the request, and only REFRESH
			// produces an alarm.
			TapeDriveRequireCleaningException exception = (TapeDriveRequireCleaningException) t;
			Job job = request.getJob();
			TapeDrive drive = (TapeDrive) exception.getDrive();
			reasonText = getReasonText(REASON_ERROR.DEVICE_REQUIRE_CLEAN);
			switch (request.getAction()) {
				case REFRESH:
					alarm = new EventError211(job, drive, null);
					break;
				default:
					break;
			}
			alert = Lang.get("services.tape.alert.sdrive.requires.cleaning", drive.getName(), getDeviceType(drive));
		}else {
			// Any other throwable is left to the common handling.
			return handleCommonException(request);
		}
		return new ErrorInfoResponse(alarm, alert, reasonText.toString());
	}
}
