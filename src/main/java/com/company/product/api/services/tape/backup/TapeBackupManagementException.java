/*
 * Checked exception of the tape backup service; its four constructors hand message and cause
 * unchanged to Exception.
 */
package com.company.product.api.services.tape.backup;

/**
 * A tape backup API call failed.
 */
public class TapeBackupManagementException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Leaves both message and cause null.
	 */
	public TapeBackupManagementException() {
		super();
	}

	public TapeBackupManagementException(String message) {
		super(message);
	}

	public TapeBackupManagementException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeBackupManagementException(Throwable cause) {
		super(cause);
	}
}
