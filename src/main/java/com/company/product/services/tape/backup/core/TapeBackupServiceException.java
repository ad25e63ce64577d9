package com.company.product.services.tape.backup.core;

/**
 * Failure of a tape backup service call; wraps its cause.
 */
public class TapeBackupServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeBackupServiceException() {
		super();
	}

	public TapeBackupServiceException(String message) {
		super(message);
	}

	public TapeBackupServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeBackupServiceException(Throwable cause) {
		super(cause);
	}
}
