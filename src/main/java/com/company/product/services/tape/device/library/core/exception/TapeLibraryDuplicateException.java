/*
 * Checked exception signalling a duplicate library. It offers the four usual constructors, so a
 * lower-level cause can be wrapped with or without a message.
 */
package com.company.product.services.tape.device.library.core.exception;

/**
 * Another library with the same transporter, identity and path exists.
 */
public class TapeLibraryDuplicateException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeLibraryDuplicateException() {
		super();
	}

	public TapeLibraryDuplicateException(String message) {
		super(message);
	}

	public TapeLibraryDuplicateException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeLibraryDuplicateException(Throwable cause) {
		super(cause);
	}
}
