package com.company.product.services.tape.device.library.core;

/**
 * Failure of a tape library service call; wraps its cause.
 */
public class TapeLibraryServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeLibraryServiceException() {
		super();
	}

	public TapeLibraryServiceException(String message) {
		super(message);
	}

	public TapeLibraryServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeLibraryServiceException(Throwable cause) {
		super(cause);
	}
}
