/*
 * Checked exception, so callers must catch or declare it. It offers the four usual constructors:
 * none, a message, a message with a cause, or a cause alone.
 */
package com.company.product.services.tape.device.library.core.exception;

/**
 * The drive of the library is used by another operation.
 */
public class TapeLibraryDriveBusyException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeLibraryDriveBusyException() {
		super();
	}

	public TapeLibraryDriveBusyException(String message) {
		super(message);
	}

	public TapeLibraryDriveBusyException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeLibraryDriveBusyException(Throwable cause) {
		super(cause);
	}
}
