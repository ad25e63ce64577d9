/*
 * Checked exception, thrown by the slot-change operation when no empty drive is free of an
 * exclusive lock, including when the library has no empty drive at all.
 */
package com.company.product.services.tape.device.library.core.exception;

/**
 * Every drive of the library is used by other operations.
 */
public class TapeLibraryDrivesBusyException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeLibraryDrivesBusyException() {
		super();
	}

	public TapeLibraryDrivesBusyException(String message) {
		super(message);
	}

	public TapeLibraryDrivesBusyException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeLibraryDrivesBusyException(Throwable cause) {
		super(cause);
	}
}
