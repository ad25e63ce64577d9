package com.company.product.services.i18n.exception;

/**
 * A failure while reading or writing localization data.
 */
public class LocalizationException extends Exception {

	private static final long serialVersionUID = 1L;

	public LocalizationException(String message) {
		super(message);
	}

	public LocalizationException(Throwable cause) {
		super(cause);
	}

	public LocalizationException(String message, Throwable cause) {
		super(message, cause);
	}
}
