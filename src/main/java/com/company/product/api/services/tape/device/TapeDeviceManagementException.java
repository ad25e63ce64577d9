/*
 * Checked exception of the tape device service; each constructor passes its arguments straight to
 * Exception.
 */
package com.company.product.api.services.tape.device;

/**
 * A tape device (library or standalone drive) API call failed.
 */
public class TapeDeviceManagementException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeDeviceManagementException() {
		super();
	}

	public TapeDeviceManagementException(String message) {
		super(message);
	}

	public TapeDeviceManagementException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message becomes cause.toString(), or null for a null cause.
	 */
	public TapeDeviceManagementException(Throwable cause) {
		super(cause);
	}
}
