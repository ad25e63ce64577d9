package com.company.product.services.tape.device.drive.core;

/**
 * Failure of a standalone tape drive service call; wraps its cause.
 */
public class TapeDriveServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeDriveServiceException() {
		super();
	}

	public TapeDriveServiceException(String message) {
		super(message);
	}

	public TapeDriveServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeDriveServiceException(Throwable cause) {
		super(cause);
	}
}
