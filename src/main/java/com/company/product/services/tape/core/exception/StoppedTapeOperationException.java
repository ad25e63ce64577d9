/*
 * Checked exception that AbstractTapeOperation.checkStoppedActivity throws once an operation is
 * flagged stopped; its four constructors pass straight to Exception's.
 */
package com.company.product.services.tape.core.exception;

/**
 * The tape operation was stopped on request.
 */
public class StoppedTapeOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public StoppedTapeOperationException() {
		super();
	}

	public StoppedTapeOperationException(String message) {
		super(message);
	}

	public StoppedTapeOperationException(String message, Throwable cause) {
		super(message, cause);
	}

	public StoppedTapeOperationException(Throwable cause) {
		super(cause);
	}
}
