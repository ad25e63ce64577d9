package com.company.product.api.plugin.misc;


/**
 * Failure reported by a plugin or by a plugin service call.
 */
public class GenericException extends Exception {

	private static final long serialVersionUID = 1L;

	public GenericException() {
		super();
	}

	public GenericException(final String message) {
		super(message);
	}

	public GenericException(final Throwable cause) {
		super(cause);
	}

	public GenericException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
