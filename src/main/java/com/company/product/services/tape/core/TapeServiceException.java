package com.company.product.services.tape.core;

/**
 * Failure of a tape service call; wraps its cause.
 */
public class TapeServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public TapeServiceException() {
		super();
	}

	public TapeServiceException(String message) {
		super(message);
	}

	public TapeServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	public TapeServiceException(Throwable cause) {
		super(cause);
	}
}
