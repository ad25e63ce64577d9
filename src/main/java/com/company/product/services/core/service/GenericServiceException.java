/*
 * Checked exception of the service layer; CredentialService, for one, wraps any lower-level
 * throwable in it.
 */
package com.company.product.services.core.service;

/**
 * Base of the checked exceptions the services throw.
 */
public class GenericServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public GenericServiceException() {
		super();
	}

	public GenericServiceException(String message) {
		super(message);
	}

	public GenericServiceException(Throwable cause) {
		super(cause);
	}

	public GenericServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Exposes Exception's full constructor, so suppression and stack trace writing can be switched
	 * off.
	 */
	public GenericServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
