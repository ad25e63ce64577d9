/*
 * Turns a failure from a tape operation into an ErrorInfoResponse made of an alarm event, an alert
 * string and a reason text. The ErrorInfoRequest carries the throwable, job, device, cartridge and
 * action. handleCommonPluginException switches on the reason code of a TapeException, and
 * handleCommonException handles any other throwable, with extra wording for duplicated cartridges.
 * Both mostly follow one rule: a known cartridge gives an EventError228 alarm, and no cartridge
 * gives an EventError257. All wording comes from Lang keys held in static tables keyed by the
 * action, component and reason enums. Subclasses implement getErrorInfo and reuse these handlers
 * and helpers.
 */
package com.company.product.services.tape.core;

import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.exception.TapeCartridgeDuplicatedException;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.call.ErrorInfoRequest;
import com.company.product.services.tape.core.call.ErrorInfoResponse;
import com.company.product.services.tape.core.event.EventError178;
import com.company.product.services.tape.core.event.EventError179;
import com.company.product.services.tape.core.event.EventError200;
import com.company.product.services.tape.core.event.EventError218;
import com.company.product.services.tape.core.event.EventError228;
import com.company.product.services.tape.core.event.EventError231;
import com.company.product.services.tape.core.event.EventError257;
import com.company.product.services.tape.core.model.TapeCartridgeContainer;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.Utils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;

/**
 * Subclasses supply getErrorInfo; the injected services and the text helpers are protected so
 * subclasses can build their own responses next to the two common handlers.
 */
public abstract class AbstractTapeExceptionProcessingService {

	/**
	 * Spring injects the Alerter bean registered under the qualifier AlerterTape, not just any
	 * Alerter.
	 */
	@Autowired
	@Qualifier("AlerterTape")
	protected Alerter alerter;

	@Autowired
	protected GenericResolver gr;

	/**
	 * handleCommonException uses this to find the device that owns each container of a duplicated
	 * cartridge and to tell libraries from standalone drives.
	 */
	@Autowired
	protected TapeService tapeService;

	@Autowired
	protected TapeCartridgeService tapeCartridgeService;

	/**
	 * Implemented per subclass; the protected handle methods below each return a complete
	 * response, so an implementation can delegate to them.
	 */
	public abstract ErrorInfoResponse getErrorInfo(ErrorInfoRequest errorInfoRequest);

	/**
	 * Builds the response for a TapeException: the reason code picks the reason text, the alarm
	 * class and the alert, and the request's action refines the alarm in some cases.
	 */
	protected ErrorInfoResponse handleCommonPluginException(ErrorInfoRequest errorInfoRequest) {
		// The request's throwable must be a TapeException, or this cast throws ClassCastException.
		TapeException t = (TapeException) errorInfoRequest.getThrowable();
		Job job = errorInfoRequest.getJob();
		TapeDevice device = errorInfoRequest.getTapeDevice();
		TapeCartridge cartridge = errorInfoRequest.getTapeCartridge();
		// alarm can stay null: for CREATE and EDIT under the transporter, device-hardware and
		// not-opened reasons no event is built, and the response carries a null alarm.
		BasicEvent alarm = null;
		String alert = null;
		// Typed Object because it holds either a raw message String or an I18nKey; the final
		// return turns it into text with toString.
		Object reasonText = null;
		// With no reason code there is no table entry to use, so the exception's own message
		// serves as reason, alarm text and alert.
		if (t.getReason() == null) {
			reasonText = Utils.getMessage(t);
			if (cartridge != null) {
				alarm = new EventError228(job, device, cartridge, getActionName(errorInfoRequest.getAction()), Utils.getMessage(t));
			} else {
				alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), Utils.getMessage(t));
			}
			alert = Utils.getMessage(t);
		} else {
			// Each case sets reasonText, picks an alarm and sets an alert; a case that skipped
			// reasonText would fail at the toString in the return.
			switch (t.getReason()) {
				case TRANSPORTER_UNAVAILABLE:
					reasonText = getReasonText(REASON_ERROR.TRANSPORTER_CONNECTION_FAILED);
					// CREATE and EDIT raise no alarm. REFRESH gives EventError257 with the job
					// when one exists, otherwise EventError179. Any other action follows the
					// cartridge rule.
					switch (errorInfoRequest.getAction()) {
						case CREATE:
						case EDIT:
							break;
						case REFRESH:
							if (job != null) {
								alarm = new EventError257(job, device, getActionName(errorInfoRequest.getAction()), reasonText);
							} else {
								// Reached only when job is null, so EventError179 receives a null
								// job here.
								alarm = new EventError179(job, device, getActionName(errorInfoRequest.getAction()));
							}
							break;
						default:
							if (cartridge != null) {
								alarm = new EventError228(job, device, cartridge, getActionName(errorInfoRequest.getAction()), reasonText);
							} else {
								alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), reasonText);
							}
							break;
					}
					// The alert names the disconnected device whatever the action, even when no
					// alarm was built.
					alert = getDisconnection(device);
					break;

				case TAPE_DEVICE_HARDWARE_ERROR:
				case TAPE_MEDIUM_ERROR:
				case TAPE_DEVICE_INTERFACE_ERROR:
				case TAPE_DEVICE_IO_ERROR:
					// Example: reason TAPE_MEDIUM_ERROR with action WRITE and a cartridge gives
					// REASON_ERROR.TAPE_MEDIUM_ERROR, the key services.tape.reason.medium.error,
					// an EventError228 from the default branch and the per-cartridge hardware
					// alert.
					REASON_ERROR deviceReason = toDeviceReasonError(t.getReason());
					reasonText = getReasonText(deviceReason);
					switch (errorInfoRequest.getAction()) {
						case CREATE:
						case EDIT:
							break;
						// REFRESH uses EventError218 or EventError178, which take no reason text,
						// unlike the EventError228/257 pair below.
						case REFRESH:
							if (cartridge != null) {
								alarm = new EventError218(job, device, cartridge, getActionName(errorInfoRequest.getAction()));
							} else {
								alarm = new EventError178(job, device, getActionName(errorInfoRequest.getAction()));
							}
							break;
						default:
							if (cartridge != null) {
								alarm = new EventError228(job, device, cartridge, getActionName(errorInfoRequest.getAction()), getReasonText(deviceReason));
							} else {
								alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), getReasonText(deviceReason));
							}
							break;
					}
					// The alert depends only on whether a cartridge is known, not on the action.
					if (cartridge != null) {
						alert = getHardwareFailureByCartridge(device, cartridge);
					} else {
						alert = getHardwareFailure(device);
					}
					break;

				case TAPE_DEVICE_NOT_OPENED:
					// The response reason is the power-or-hardware text, while the alarms below
					// carry the device-not-opened text, so the two can differ.
					reasonText = getReasonText(REASON_ERROR.POWER_OR_HARDWARE);
					switch (errorInfoRequest.getAction()) {
						case CREATE:
						case EDIT:
							break;
						case REFRESH:
							// REFRESH always gives EventError179, even when a cartridge is known.
							alarm = new EventError179(job, device, getActionName(errorInfoRequest.getAction()));
							break;
						default:
							if (cartridge != null) {
								alarm = new EventError228(job, device, cartridge, getActionName(errorInfoRequest.getAction()), getReasonText(REASON_ERROR.TAPE_DEVICE_NOT_OPENED));
							} else {
								alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), getReasonText(REASON_ERROR.TAPE_DEVICE_NOT_OPENED));
							}
							break;
					}
					alert = getDisconnection(device);
					break;

				case TAPE_DEVICE_CONFIG_CHANGED:
					reasonText = getReasonText(REASON_ERROR.TAPE_DEVICE_CONFIG_CHANGED);
					// Always EventError257, even with a cartridge, and the alert is the same
					// reason text.
					alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), getReasonText(REASON_ERROR.TAPE_DEVICE_CONFIG_CHANGED));
					alert = reasonText.toString();
					break;

				case ACCESS_DENIED:
					reasonText = getReasonText(REASON_ERROR.ACCESS_DENIED);
					// Access denial reuses the hardware-failure alerts, chosen per cartridge like
					// the alarm.
					if (cartridge != null) {
						alarm = new EventError228(job, device, cartridge, getActionName(errorInfoRequest.getAction()), getReasonText(REASON_ERROR.ACCESS_DENIED));
						alert = getHardwareFailureByCartridge(device, cartridge);
					} else {
						alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), getReasonText(REASON_ERROR.ACCESS_DENIED));
						alert = getHardwareFailure(device);
					}
					break;

				case INTERNAL_ERROR:
					reasonText = getReasonText(REASON_ERROR.INTERNAL_ERROR);
					alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), reasonText);
					// device must be non-null here, since its name and type fill the alert; the
					// alert and the reason share the library-responding-empty wording.
					alert = Lang.get("services.tape.alert.library.responding.empty", device.getName(), getDeviceType(device));
					break;

				case UNSUPPORTED_COMPRESSION:
					reasonText = getReasonText(REASON_ERROR.DEVICE_NOT_SUPPORT_HARDWARE);
					if (cartridge != null) {
						alarm = new EventError228(job, device, cartridge, getActionName(errorInfoRequest.getAction()), reasonText);
					} else {
						alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), reasonText);
					}
					alert = reasonText.toString();
					break;

				case UNSUPPORTED_BLOCKSIZE:
					reasonText = getReasonText(REASON_ERROR.BLOCKSIZE_IS_NOT_SUPPORTED);
					// The alert is set before the action switch, so it is the same fixed text for
					// every action.
					alert = Lang.get("services.tape.alert.device.unsupported.blocksize");
					switch (errorInfoRequest.getAction()) {
						// READ and SCAN always give EventError200, passing the cartridge even when
						// it is null.
						case READ:
						case SCAN:
							alarm = new EventError200(device, cartridge);
							break;
						default:
							if (cartridge != null) {
								alarm = new EventError228(job, device, cartridge, getActionName(errorInfoRequest.getAction()), getReasonText(REASON_ERROR.BLOCKSIZE_IS_NOT_SUPPORTED));
							} else {
								alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), getReasonText(REASON_ERROR.BLOCKSIZE_IS_NOT_SUPPORTED));
							}
							break;

					}
					break;

				// This case and the next four differ only in the reason key: the reason text
				// becomes the alarm text and the alert in each of them.
				case TAPE_BAD_REPO_ID:
					reasonText = getReasonText(REASON_ERROR.CARTRIDGE_CORRUPTED);
					if (cartridge != null) {
						alarm = new EventError228(job, device, cartridge, getActionName(errorInfoRequest.getAction()), reasonText);
					} else {
						alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), reasonText);
					}
					alert = reasonText.toString();
					break;

				case CARTRIDGE_PROTECTED:
					reasonText = getReasonText(REASON_ERROR.CARTRIDGE_WRITE_PROTECTED);
					if (cartridge != null) {
						alarm = new EventError228(job, device, cartridge, getActionName(errorInfoRequest.getAction()), reasonText);
					} else {
						alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), reasonText);
					}
					alert = reasonText.toString();
					break;

				case TAPE_REPO_INCONSISTENCY:
					reasonText = getReasonText(REASON_ERROR.CARTRIDGE_ERROR);
					if (cartridge != null) {
						alarm = new EventError228(job, device, cartridge, getActionName(errorInfoRequest.getAction()), reasonText);
					} else {
						alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), reasonText);
					}
					alert = reasonText.toString();
					break;

				case NO_DATA_DETECTED:
					reasonText = getReasonText(REASON_ERROR.NO_DATA_DETECTED);
					if (cartridge != null) {
						alarm = new EventError228(job, device, cartridge, getActionName(errorInfoRequest.getAction()), reasonText);
					} else {
						alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), reasonText);
					}
					alert = reasonText.toString();
					break;
				case TAPE_IS_FULL:
					reasonText = getReasonText(REASON_ERROR.CARTRIDGE_FULL);
					if (cartridge != null) {
						alarm = new EventError228(job, device, cartridge, getActionName(errorInfoRequest.getAction()), reasonText);
					} else {
						alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), reasonText);
					}
					alert = reasonText.toString();
					break;
				// Reason codes without a case of their own fall back to the exception message, as
				// in the no-reason branch.
				default:
					reasonText = Utils.getMessage(t);
					if (cartridge != null) {
						alarm = new EventError228(job, device, cartridge, getActionName(errorInfoRequest.getAction()), reasonText);
					} else {
						alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), reasonText);
					}
					alert = reasonText.toString();
					break;
			}
		}
		// The alert is a String or null depending on the branch, and the reason is stringified
		// here.
		return new ErrorInfoResponse(alarm, alert, reasonText.toString());
	}

	/**
	 * Maps the four device-level reason codes of the plugin onto REASON_ERROR; any other value,
	 * null included, becomes TAPE_DEVICE_IO_ERROR, which is correct for the one remaining caller
	 * case.
	 */
	private static REASON_ERROR toDeviceReasonError(TapeConstants.REASON reason) {
		if (TapeConstants.REASON.TAPE_DEVICE_HARDWARE_ERROR == reason) {
			return REASON_ERROR.TAPE_DEVICE_HARDWARE_ERROR;
		} else if (TapeConstants.REASON.TAPE_MEDIUM_ERROR == reason) {
			return REASON_ERROR.TAPE_MEDIUM_ERROR;
		} else if (TapeConstants.REASON.TAPE_DEVICE_INTERFACE_ERROR == reason) {
			return REASON_ERROR.TAPE_DEVICE_INTERFACE_ERROR;
		} else {
			return REASON_ERROR.TAPE_DEVICE_IO_ERROR;
		}
	}

	/**
	 * Handles a throwable that is not a plugin TapeException. It starts from the message-based
	 * EventError228/257 pair and rewrites the alarm, alert and reason when the throwable reports a
	 * duplicated cartridge.
	 */
	protected ErrorInfoResponse handleCommonException(ErrorInfoRequest errorInfoRequest) {
		Throwable t = errorInfoRequest.getThrowable();
		Job job = errorInfoRequest.getJob();
		TapeDevice device = errorInfoRequest.getTapeDevice();
		TapeCartridge cartridge = errorInfoRequest.getTapeCartridge();
		String reasonText = Utils.getMessage(t);
		BasicEvent alarm;
		if (cartridge != null) {
			alarm = new EventError228(job, device, cartridge, getActionName(errorInfoRequest.getAction()), reasonText);
		} else {
			alarm = new EventError257(device, getActionName(errorInfoRequest.getAction()), reasonText);
		}
		String alert = reasonText;
		// Only a duplicated cartridge gets richer text; any other throwable returns the
		// message-based alarm and alert built above.
		if (t instanceof TapeCartridgeDuplicatedException) {
			TapeCartridgeDuplicatedException exception = (TapeCartridgeDuplicatedException) t;
			String duplicatedItem = "";
			String duplicatedItemLowerCase = "";
			// A UUID duplicate uses the upper-cased UUID word for both forms. A barcode duplicate
			// uses a capitalized form for the first text and the plain form for the second text
			// and the alert.
			if (TapeCartridgeDuplicatedException.TYPE.UUID == exception.getType()) {
				duplicatedItem = Lang.get("common.uuid").toUpperCase();
				duplicatedItemLowerCase = duplicatedItem;
			} else {
				duplicatedItem = StringUtils.capitalize(Lang.get("common.barcode"));
				duplicatedItemLowerCase = Lang.get("common.barcode");
			}
			TapeCartridgeContainer firstContainer = exception.getFirstContainer();
			TapeCartridgeContainer secondContainer = exception.getSecondContainer();
			// Each container is resolved to the device that holds it, because the text names that
			// device, and the container too when the device is a library.
			TapeDevice firstDevice = this.tapeService.getTapeDeviceFromContainer(exception.getFirstContainer());
			TapeDevice secondDevice = this.tapeService.getTapeDeviceFromContainer(exception.getSecondContainer());
			boolean firstIsLibrary = this.tapeService.isLibrary(firstDevice);
			boolean secondIsLibrary = this.tapeService.isLibrary(secondDevice);
			// The reason text is replaced by a fixed duplicated-identity message instead of the
			// exception message.
			reasonText = Lang.get("services.tape.reason.duplicated.cartridge.identify");
			String deviceType = Lang.get("common.type.tapelibrary");
			String sdType = Lang.get("common.type.tapestandalonedrive");
			// A library holder is described by device name, type, container name and container
			// type, and a standalone drive only by device name and type.
			String firstText = firstIsLibrary
					? Lang.get("notification.error231.text.tl", duplicatedItem, firstDevice.getName(), deviceType, firstContainer.getName(), this.tapeService.getl7TapeCartridgeContainerType(firstContainer))
					: Lang.get("notification.error231.text.sd", duplicatedItem, firstDevice.getName(), sdType);
			String secondText = secondIsLibrary
					? Lang.get("notification.error231.text.tl", duplicatedItemLowerCase, secondDevice.getName(), deviceType, secondContainer.getName(), this.tapeService.getl7TapeCartridgeContainerType(secondContainer))
					: Lang.get("notification.error231.text.sd", duplicatedItemLowerCase, secondDevice.getName(), sdType);
			// With a known cartridge the alarm stays EventError228 but with a null job and the
			// combined duplicate text; without one, EventError231 carries both descriptions.
			if (cartridge != null) {
				alarm = new EventError228(null, device, cartridge, getActionName(errorInfoRequest.getAction()), Lang.get("services.tape.reason.duplicated.cartridge", firstText, secondText, duplicatedItem));
			} else {
				alarm = new EventError231(device, duplicatedItem, firstText, secondText);
			}
			// The alert uses the lower-case item form and the type of the device in the request,
			// which need not be either holder.
			alert = Lang.get("services.tape.alert.duplicated.cartridge.identify", firstText, secondText, duplicatedItemLowerCase, this.tapeService.getl7DeviceType(device));
		}
		return new ErrorInfoResponse(alarm, alert, reasonText);
	}


	/**
	 * Keys of COMPONENT_TO_COMPONENT_TITLE_KEY, turned into text by getComponentName.
	 */
	public enum COMPONENT {CHANGER, DRIVE, SLOT, TAPE}

	/**
	 * Keys of REASON_TO_REASON_TYPE_TITLE_KEY, read by getReasonType.
	 */
	public enum REASON_TYPE {FULL, EMPTY}

	/**
	 * Every constant here appears in REASON_TEXT_KEY. handleCommonPluginException uses only some
	 * of them, and subclasses may use the rest.
	 */
	public enum REASON_ERROR {
		DRIVE_BUSY, SLOT_BUSY, DRIVE_OR_SLOT_BUSY, CHANGER_BUSY, CHANGER_NOT_RESPOND, HARDWARE_FAILURE, CARTRIDGE_CORRUPTED, POWER_OR_HARDWARE, DRIVE_EMPTY, SLOT_EMPTY, DRIVE_FULL,
		SLOT_FULL, CHANGER_BAD_STATE, CARTRIDGE_FULL, NO_DATA_DETECTED, CARTRIDGE_WRITE_PROTECTED, CARTRIDGE_ERROR, DEVICE_NOT_SUPPORT_HARDWARE, DEVICE_REQUIRE_CLEAN,
		BLOCKSIZE_IS_NOT_SUPPORTED, LIBRARY_NOT_GRANTED, CARTRIDGE_NOT_GRANTED, TAPE_WORM, TAPE_CLEANING, TRANSPORTER_CONNECTION_FAILED, TAPE_DEVICE_IO_ERROR, TAPE_DEVICE_NOT_OPENED,
		TAPE_DEVICE_CONFIG_CHANGED, MOVE_FAILED, ACCESS_DENIED, INTERNAL_ERROR, TAPE_DEVICE_HARDWARE_ERROR, TAPE_MEDIUM_ERROR, TAPE_DEVICE_INTERFACE_ERROR
	}


	/**
	 * Action to message key. getActionName throws for any action missing from this table, so a new
	 * ACTION constant needs an entry here.
	 */
	private final static Map<ErrorInfoRequest.ACTION, String> ACTION_TO_ACTION_TITLE_KEY = CollectionUtils.map(
			ErrorInfoRequest.ACTION.CREATE, "services.tape.action.create",
			ErrorInfoRequest.ACTION.EDIT, "services.tape.action.edit",
			ErrorInfoRequest.ACTION.REMOVE, "services.tape.action.remove",
			ErrorInfoRequest.ACTION.ATTACH, "services.tape.action.attach",
			ErrorInfoRequest.ACTION.DETACH, "services.tape.action.detach",
			ErrorInfoRequest.ACTION.REFRESH, "services.tape.action.refresh",
			ErrorInfoRequest.ACTION.READ, "services.tape.action.read",
			ErrorInfoRequest.ACTION.WRITE, "services.tape.action.write",
			ErrorInfoRequest.ACTION.SCAN, "services.tape.action.scan",
			ErrorInfoRequest.ACTION.SCAN_BARCODE, "services.tape.action.scan.barcode",
			ErrorInfoRequest.ACTION.ERASE, "services.tape.action.erase",
			ErrorInfoRequest.ACTION.MOVE, "services.tape.action.move",
			ErrorInfoRequest.ACTION.INITIALIZE, "services.tape.action.initialize",
			ErrorInfoRequest.ACTION.EJECT, "services.tape.action.eject",
			ErrorInfoRequest.ACTION.ClEAN, "services.tape.action.clean"
	);

	/**
	 * Covers all four COMPONENT constants, so getComponentName throws only if COMPONENT gains a
	 * value with no entry.
	 */
	private final static Map<ErrorInfoRequest.ACTION, String> COMPONENT_TO_COMPONENT_TITLE_KEY = CollectionUtils.map(
			COMPONENT.CHANGER, "services.tape.component.changer",
			COMPONENT.DRIVE, "services.tape.component.drive",
			COMPONENT.SLOT, "services.tape.component.slot",
			COMPONENT.TAPE, "services.tape.component.tape");


	/**
	 * Both REASON_TYPE constants are listed.
	 */
	private final static Map<ErrorInfoRequest.ACTION, String> REASON_TO_REASON_TYPE_TITLE_KEY = CollectionUtils.map(
			REASON_TYPE.EMPTY, "services.tape.component.is.empty",
			REASON_TYPE.FULL, "services.tape.component.is.full");


	/**
	 * One key per REASON_ERROR constant; INTERNAL_ERROR shares its library-responding-empty
	 * wording with that case's alert.
	 */
	private static final Map<ErrorInfoRequest.ACTION, String> REASON_TEXT_KEY = CollectionUtils.map(
			REASON_ERROR.DRIVE_BUSY, "services.tape.reason.drive.busy",
			REASON_ERROR.SLOT_BUSY, "services.tape.reason.slot.busy",
			REASON_ERROR.DRIVE_OR_SLOT_BUSY, "services.tape.reason.drive.or.slot.is.busy",
			REASON_ERROR.CHANGER_BUSY, "services.tape.reason.changer.busy",
			REASON_ERROR.CHANGER_NOT_RESPOND, "services.tape.reason.changer.not.responding",
			REASON_ERROR.HARDWARE_FAILURE, "services.tape.reason.cartridge.hardware.failure",
			REASON_ERROR.CARTRIDGE_CORRUPTED, "services.tape.reason.cartridge.corrupted",
			REASON_ERROR.POWER_OR_HARDWARE, "services.tape.reason.power.or.hardware",
			REASON_ERROR.DRIVE_EMPTY, "services.tape.reason.drive.empty",
			REASON_ERROR.SLOT_EMPTY, "services.tape.reason.slot.empty",
			REASON_ERROR.DRIVE_FULL, "services.tape.reason.drive.full",
			REASON_ERROR.SLOT_FULL, "services.tape.reason.slot.full",
			REASON_ERROR.CHANGER_BAD_STATE, "services.tape.reason.changer.bad.state",
			REASON_ERROR.CARTRIDGE_FULL, "services.tape.reason.cartridge.full",
			REASON_ERROR.NO_DATA_DETECTED, "services.tape.reason.no.data.detected",
			REASON_ERROR.CARTRIDGE_WRITE_PROTECTED, "services.tape.reason.cartridge.write.protected",
			REASON_ERROR.CARTRIDGE_ERROR, "services.tape.reason.cartridge.error",
			REASON_ERROR.DEVICE_NOT_SUPPORT_HARDWARE, "services.tape.reason.device.not.support.hardware",
			REASON_ERROR.DEVICE_REQUIRE_CLEAN, "services.tape.reason.device.requires.cleaning",
			REASON_ERROR.BLOCKSIZE_IS_NOT_SUPPORTED, "services.tape.reason.blocksize.is.not.supported",
			REASON_ERROR.LIBRARY_NOT_GRANTED, "services.tape.lock.library.not.granted",
			REASON_ERROR.CARTRIDGE_NOT_GRANTED, "services.tape.lock.cartridge.not.granted",
			REASON_ERROR.TAPE_WORM, "services.tape.reason.tape.worm",
			REASON_ERROR.TAPE_CLEANING, "services.tape.reason.tape.cleaning",
			REASON_ERROR.TRANSPORTER_CONNECTION_FAILED, "services.tape.reason.transporter.connection.failed",
			REASON_ERROR.TAPE_DEVICE_IO_ERROR, "services.tape.reason.device.io.error",
			REASON_ERROR.TAPE_DEVICE_HARDWARE_ERROR, "services.tape.reason.device.hardware.error",
			REASON_ERROR.TAPE_MEDIUM_ERROR, "services.tape.reason.medium.error",
			REASON_ERROR.TAPE_DEVICE_INTERFACE_ERROR, "services.tape.reason.device.interface.error",
			REASON_ERROR.TAPE_DEVICE_NOT_OPENED, "services.tape.reason.device.not.opened.error",
			REASON_ERROR.TAPE_DEVICE_CONFIG_CHANGED, "services.tape.reason.device.config.changed",
			REASON_ERROR.MOVE_FAILED, "services.tape.reason.move.failed",
			REASON_ERROR.ACCESS_DENIED, "services.tape.reason.access.denied",
			REASON_ERROR.INTERNAL_ERROR, "services.tape.reason.library.responding.empty"

	);


	/**
	 * Returns a key rather than a String so the events can carry it; a null action yields the
	 * not-available key, while an unlisted action throws FeatureNotSupportedException and aborts
	 * the whole handler.
	 */
	public I18nKey getActionName(ErrorInfoRequest.ACTION action) {
		String actionKey;
		if (action == null) {
			actionKey = "common.na";
		} else {
			actionKey = ACTION_TO_ACTION_TITLE_KEY.get(action);
			if (actionKey == null) {
				throw new FeatureNotSupportedException("device action unsupported: " + action);
			}
		}
		return Lang.toKey(actionKey);
	}

	/**
	 * Same scheme as getActionName: null gives the not-available key, and an unmapped component
	 * throws.
	 */
	protected I18nKey getComponentName(AbstractTapeExceptionProcessingService.COMPONENT component) {
		String componentKey;
		if (component == null) {
			componentKey = "common.na";
		} else {
			componentKey = COMPONENT_TO_COMPONENT_TITLE_KEY.get(component);
			if (componentKey == null) {
				throw new FeatureNotSupportedException("device component unsupported: " + component);
			}
		}
		return Lang.toKey(componentKey);
	}

	/**
	 * Unlike the other lookups, this one returns resolved text and never throws; an unmapped value
	 * passes the map's null result to Lang.get.
	 */
	protected String getReasonType(AbstractTapeExceptionProcessingService.REASON_TYPE reasonType) {
		String reasonTypeKey;
		if (reasonType == null) {
			reasonTypeKey = "common.na";
		} else {
			reasonTypeKey = REASON_TO_REASON_TYPE_TITLE_KEY.get(reasonType);
		}
		return Lang.get(reasonTypeKey);
	}

	/**
	 * Only TAPE_STANDALONE_DRIVE is labelled a standalone drive; every other type, or a null type,
	 * is labelled a tape library.
	 */
	protected String getDeviceType(TapeDevice tapeDevice) {
		return TapeDevice.TYPE.TAPE_STANDALONE_DRIVE == tapeDevice.getType() ?
				Lang.get("common.type.tapestandalonedrive") :
				Lang.get("common.type.tapelibrary");
	}

	/**
	 * Device-level hardware alert with device name and type.
	 */
	protected String getHardwareFailure(TapeDevice tapeDevice) {
		return Lang.get("services.tape.alert.hardware.failure", tapeDevice.getName(), getDeviceType(tapeDevice));
	}

	/**
	 * The same alert naming the cartridge as well, through CommonUtils.getNoneOnEmptyName.
	 */
	protected String getHardwareFailureByCartridge(TapeDevice tapeDevice, TapeCartridge cartridge) {
		return Lang.get("services.tape.alert.hardware.failure.cartridge", tapeDevice.getName(), getDeviceType(tapeDevice), CommonUtils.getNoneOnEmptyName(cartridge));
	}

	/**
	 * Alert naming only the device whose transporter is unavailable.
	 */
	protected String getDisconnection(TapeDevice tapeDevice) {
		return Lang.get("services.tape.alert.transporter.unavailable", tapeDevice.getName());
	}

	/**
	 * With a library drive the text adds the drive's index and the drive word; without one it
	 * names only the cartridge and the standalone device.
	 */
	protected I18nKey getUnableToRewindReasonText(TapeDevice device, TapeCartridge cartridge, TapeLibraryDrive libraryDrive) {
		if (libraryDrive != null) {
			return Lang.toKey("services.tape.reason.unable.to.rewind.library",
					CommonUtils.getNoneOnEmptyName(cartridge),
					device.getName(),
					getDeviceType(device),
					libraryDrive.getIndex(),
					Lang.get("common.type.drive"));
		} else {
			return Lang.toKey("services.tape.reason.unable.to.rewind.drive",
					CommonUtils.getNoneOnEmptyName(cartridge),
					device.getName(),
					getDeviceType(device));
		}

	}

	/**
	 * Returns an I18nKey; a null reason gives the not-available key, and an unmapped one passes
	 * null to Lang.toKey rather than throwing.
	 */
	public I18nKey getReasonText(REASON_ERROR reasonError) {
		String reasonKey;
		if (reasonError == null) {
			reasonKey = "common.na";
		} else {
			reasonKey = REASON_TEXT_KEY.get(reasonError);
		}
		return Lang.toKey(reasonKey);
	}

}
