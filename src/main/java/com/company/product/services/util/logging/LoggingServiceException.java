/*
 * A checked exception for failures while changing the logging set-up, built from a message, a
 * cause or both, which callers must catch or declare.
 */
package com.company.product.services.util.logging;

/**
 * A failure while changing the logging set-up.
 */
public class LoggingServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoggingServiceException(String message) {
		super(message);
	}

	public LoggingServiceException(Throwable cause) {
		super(cause);
	}

	public LoggingServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
