package com.company.product.services.core.progress;

/**
 * Thrown when work notices that its stop listener was stopped.
 */
public class ExecutionStoppedException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExecutionStoppedException() {
		super();
	}

	public ExecutionStoppedException(String message) {
		super(message);
	}

	public ExecutionStoppedException(Throwable cause) {
		super(cause);
	}

	public ExecutionStoppedException(String message, Throwable cause) {
		super(message, cause);
	}
}
