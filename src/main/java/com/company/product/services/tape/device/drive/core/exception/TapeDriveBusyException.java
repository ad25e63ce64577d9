/*
 * Checked exception with no state of its own; its four constructors pass the message, the cause or
 * both straight to Exception.
 */
package com.company.product.services.tape.device.drive.core.exception;

/**
 * The standalone drive is used by another operation.
 */
public class TapeDriveBusyException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeDriveBusyException() {
		super();
	}

	public TapeDriveBusyException(String message) {
		super(message);
	}

	public TapeDriveBusyException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeDriveBusyException(Throwable cause) {
		super(cause);
	}
}
