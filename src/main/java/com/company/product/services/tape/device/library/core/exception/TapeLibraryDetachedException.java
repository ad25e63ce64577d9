package com.company.product.services.tape.device.library.core.exception;

/**
 * The library is detached, so the operation cannot run on it.
 */
public class TapeLibraryDetachedException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeLibraryDetachedException() {
		super();
	}

	public TapeLibraryDetachedException(String message) {
		super(message);
	}

	public TapeLibraryDetachedException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeLibraryDetachedException(Throwable cause) {
		super(cause);
	}
}
