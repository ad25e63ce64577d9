package com.company.product.services.tape.device.library.core.exception;

import com.company.product.services.event.core.interfaces.BasicEvent;

/**
 * Moving a cartridge inside the library failed. Carries the alert text and the alarm worked out
 * for the failure, so the operation that asked for the move reports it as it is.
 */
public class TapeLibraryMoveCartridgeException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String alert;

	private final transient BasicEvent alarm;

	public TapeLibraryMoveCartridgeException(Throwable cause, String alert, BasicEvent alarm) {
		super(alert, cause);
		this.alert = alert;
		this.alarm = alarm;
	}

	public String getAlert() {
		return alert;
	}

	public BasicEvent getAlarm() {
		return alarm;
	}
}
