package com.company.product.services.core.exceptions;

/**
 * Thrown where the code meets a case (a type, action or value) it does not support.
 */
public class FeatureNotSupportedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FeatureNotSupportedException() {
		super();
	}

	public FeatureNotSupportedException(String message) {
		super(message);
	}

	public FeatureNotSupportedException(String message, Throwable cause) {
		super(message, cause);
	}

	public FeatureNotSupportedException(Throwable cause) {
		super(cause);
	}
}
