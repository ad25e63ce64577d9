/*
 * getErrorInfo is the entry point. A plugin TapeException goes to handlePluginException and
 * anything else to handleException, and each returns an ErrorInfoResponse with an alarm event, an
 * alert text and a reason text. handlePluginException maps by the reported reason and falls back
 * to the inherited common plugin rules when the reason is missing or unknown. handleException
 * tests exception types in a fixed order and falls back to the inherited common rules.
 * assertResponseOk turns a failed plugin response into a TapeException that can later take the
 * first path.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.call.TapeResponse;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.AbstractTapeExceptionProcessingService;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError216;
import com.company.product.services.tape.core.event.EventError217;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.device.library.core.event.EventError211;
import com.company.product.services.tape.device.library.core.exception.TapeDriveRequireCleaningException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryChangerBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDriveBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDriveEmptyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryDrivesBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibraryMoveCartridgeException;
import com.company.product.services.tape.device.library.core.exception.TapeLibrarySlotBusyException;
import com.company.product.services.tape.device.library.core.exception.TapeLibrarySlotsBusyException;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryCartridgeContainer;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.operation.exception.DuplicateOperationException;

import org.springframework.stereotype.Service;

/**
 * Turns failures of tape library operations into an alarm, an alert and a reason text. Failures
 * the plugin reports with a reason are mapped by reason; the library's own exceptions (busy drive,
 * slot or changer, empty drive, drive to clean, failed move) by type; anything else by the shared
 * rules.
 */
@Service
public class TapeLibraryExceptionProcessingService extends AbstractTapeExceptionProcessingService {

	/**
	 * Raises the failure a plugin reports in its response (success false) as a TapeException
	 * with the reported reason.
	 */
	public void assertResponseOk(TapeResponse response) throws TapeException {
		// A missing response becomes a TapeException without a reason, which handlePluginException
		// hands to the common plugin rules.
		if (response == null) {
			throw new TapeException(Lang.get("services.tape.plugin.no.response"));
		}
		if (!response.isSuccess()) {
			// The plugin's reason is kept on the exception so handlePluginException can pick a
			// case from it.
			throw new TapeException(response.getMessage()).setReason(response.getReason());
		}
	}

	@Override
	public ErrorInfoResponse getErrorInfo(ErrorInfoRequest request) {
		if (request.getThrowable() instanceof TapeException) {
			return handlePluginException(request);
		}
		return handleException(request);
	}

	public ErrorInfoResponse handlePluginException(ErrorInfoRequest request) {
		TapeException t = (TapeException) request.getThrowable();
		if (t.getReason() == null) {
			return handleCommonPluginException(request);
		}
		Job job = request.getJob();
		// The request's device must be a TapeLibrary here, or the cast throws ClassCastException.
		TapeLibrary library = (TapeLibrary) request.getTapeDevice();
		TapeCartridge cartridge = request.getTapeCartridge();
		// May be null when neither container of the request is a drive; containerName then puts an
		// empty name into the alert.
		TapeLibraryDrive drive = findDrive(request);
		BasicEvent alarm;
		String alert;
		I18nKey reasonText;
		// Logged before mapping, so reasons that fall to the default are logged too.
		alerter.l7error("services.tape.handle.plugin.exception", t.getReason());
		switch (t.getReason()) {
			case TAPE_DRIVE_BUSY:
				reasonText = getReasonText(REASON_ERROR.DRIVE_BUSY);
				// During a refresh, a busy drive raises EventError216 naming the drive as the
				// component. Any other action gets the device or cartridge alarm with the reason
				// text.
				alarm = request.getAction() == ErrorInfoRequest.ACTION.REFRESH
						? new EventError216(job, library, getActionName(request.getAction()), getComponentName(COMPONENT.DRIVE))
						: deviceOrCartridgeAlarm(request, reasonText);
				alert = Lang.get("services.tape.alert.library.drive.busy", library.getName(), containerName(drive));
				break;
			case TAPE_MEDIA_DEVICE_BUSY:
				reasonText = getReasonText(REASON_ERROR.CHANGER_BUSY);
				alarm = request.getAction() == ErrorInfoRequest.ACTION.REFRESH
						? new EventError216(job, library, getActionName(request.getAction()), getComponentName(COMPONENT.CHANGER))
						: deviceOrCartridgeAlarm(request, reasonText);
				alert = Lang.get("services.tape.alert.library.changer.busy", library.getName());
				break;
			case TAPE_BAD_MEDIA_CHANGER:
				reasonText = getReasonText(REASON_ERROR.CHANGER_BAD_STATE);
				alarm = deviceOrCartridgeAlarm(request, reasonText);
				alert = Lang.get("services.tape.alert.library.changer.bad.state", library.getName());
				break;
			case TAPE_DRIVE_EMPTY:
				reasonText = getReasonText(REASON_ERROR.DRIVE_EMPTY);
				// A refresh that finds the drive empty raises EventError217 with the drive's name
				// and the empty reason type.
				alarm = request.getAction() == ErrorInfoRequest.ACTION.REFRESH
						? new EventError217(job, library, getActionName(request.getAction()), getComponentName(COMPONENT.DRIVE),
								containerName(drive), getReasonType(REASON_TYPE.EMPTY))
						: deviceOrCartridgeAlarm(request, reasonText);
				alert = Lang.get("services.tape.alert.library.drive.empty", library.getName(), containerName(drive));
				break;
			case TAPE_UNDER_CALIBRATION:
				// Calibration reuses the drive-busy reason text but has its own alert.
				reasonText = getReasonText(REASON_ERROR.DRIVE_BUSY);
				alarm = deviceOrCartridgeAlarm(request, reasonText);
				alert = Lang.get("services.tape.alert.library.drive.calibrating", library.getName(), containerName(drive));
				break;
			case DEVICE_REQUIRES_CLEANING:
				reasonText = getReasonText(REASON_ERROR.DEVICE_REQUIRE_CLEAN);
				// Always EventError211 whatever the action, with a drive that may be null.
				alarm = new EventError211(job, library, drive);
				alert = Lang.get("services.tape.alert.library.drive.requires.cleaning", library.getName(), containerName(drive));
				break;
			case UNABLE_TO_REWIND:
				// The reason text comes from the inherited helper using library, cartridge and
				// drive, and no alert text is produced.
				reasonText = getUnableToRewindReasonText(library, cartridge, drive);
				alarm = deviceOrCartridgeAlarm(request, reasonText);
				alert = null;
				break;
			default:
				return handleCommonPluginException(request);
		}
		return new ErrorInfoResponse(alarm, alert, reasonText.toString());
	}

	public ErrorInfoResponse handleException(ErrorInfoRequest request) {
		Throwable t = request.getThrowable();
		TapeLibrary library = (TapeLibrary) request.getTapeDevice();
		BasicEvent alarm;
		String alert;
		I18nKey reasonText;
		// Checked first. The move's own alarm and alert are each used when not null, while the
		// reason is always MOVE_FAILED.
		if (t instanceof TapeLibraryMoveCartridgeException) {
			// The move already worked out what to report.
			TapeLibraryMoveCartridgeException moveException = (TapeLibraryMoveCartridgeException) t;
			reasonText = getReasonText(REASON_ERROR.MOVE_FAILED);
			alarm = moveException.getAlarm() != null ? moveException.getAlarm() : deviceOrCartridgeAlarm(request, reasonText);
			alert = moveException.getAlert() != null ? moveException.getAlert() : reasonText.toString();
			return new ErrorInfoResponse(alarm, alert, reasonText.toString());
		}
		// Single and plural busy exceptions share one reason, and the drive-busy alert names no
		// library.
		if (t instanceof TapeLibraryDriveBusyException || t instanceof TapeLibraryDrivesBusyException) {
			reasonText = getReasonText(REASON_ERROR.DRIVE_BUSY);
			alert = Lang.get("services.tape.alert.drive.busy");
		} else if (t instanceof TapeLibrarySlotBusyException || t instanceof TapeLibrarySlotsBusyException) {
			reasonText = getReasonText(REASON_ERROR.SLOT_BUSY);
			alert = Lang.get("services.tape.alert.library.slot.busy", library.getName());
		} else if (t instanceof TapeLibraryChangerBusyException) {
			reasonText = getReasonText(REASON_ERROR.CHANGER_BUSY);
			alert = Lang.get("services.tape.alert.library.changer.busy", library.getName());
		} else if (t instanceof LockServiceException || t instanceof DuplicateOperationException) {
			reasonText = getReasonText(REASON_ERROR.DRIVE_OR_SLOT_BUSY);
			alert = Lang.get("services.tape.alert.library.busy", library.getName());
		} else if (t instanceof TapeLibraryDriveEmptyException) {
			reasonText = getReasonText(REASON_ERROR.DRIVE_EMPTY);
			TapeLibraryDrive drive = findDrive(request);
			alert = Lang.get("services.tape.alert.library.drive.empty", library.getName(), containerName(drive));
		} else if (t instanceof TapeDriveRequireCleaningException) {
			TapeDriveRequireCleaningException exception = (TapeDriveRequireCleaningException) t;
			TapeLibraryDrive drive = exception.getDrive() instanceof TapeLibraryDrive ? (TapeLibraryDrive) exception.getDrive() : findDrive(request);
			reasonText = getReasonText(REASON_ERROR.DEVICE_REQUIRE_CLEAN);
			alarm = new EventError211(request.getJob(), library, drive);
			alert = Lang.get("services.tape.alert.library.drive.requires.cleaning", library.getName(), containerName(drive));
			return new ErrorInfoResponse(alarm, alert, reasonText.toString());
		} else {
			return handleCommonException(request);
		}
		// The busy and empty cases only chose a reason and an alert above, so they share this
		// alarm.
		alarm = deviceOrCartridgeAlarm(request, reasonText);
		return new ErrorInfoResponse(alarm, alert, reasonText.toString());
	}

	/**
	 * An alarm about the cartridge when one is involved, about the library otherwise.
	 */
	private BasicEvent deviceOrCartridgeAlarm(ErrorInfoRequest request, I18nKey reasonText) {
		// EventError228 when the request names a cartridge, EventError257 otherwise; both carry
		// the action's name and the reason.
		if (request.getTapeCartridge() != null) {
			return new EventError228(request.getJob(), request.getTapeDevice(), request.getTapeCartridge(),
					getActionName(request.getAction()), reasonText);
		}
		return new EventError257(request.getJob(), request.getTapeDevice(), getActionName(request.getAction()), reasonText);
	}

	/**
	 * The library drive involved: the source or target container of a move when it is a drive.
	 */
	private TapeLibraryDrive findDrive(ErrorInfoRequest request) {
		TapeLibraryCartridgeContainer from = request.getFromContainer();
		TapeLibraryCartridgeContainer to = request.getToContainer();
		// The target is checked before the source. A move from drive A to drive B reports B, and a
		// move from drive A to a slot reports A.
		if (to instanceof TapeLibraryDrive) {
			return (TapeLibraryDrive) to;
		}
		if (from instanceof TapeLibraryDrive) {
			return (TapeLibraryDrive) from;
		}
		return null;
	}

	private String containerName(TapeLibraryCartridgeContainer container) {
		// A null container gives an empty string, so alert texts get a name either way.
		return container == null ? "" : container.getName();
	}
}
