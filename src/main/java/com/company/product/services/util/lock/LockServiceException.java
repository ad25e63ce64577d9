package com.company.product.services.util.lock;

/**
 * A lock could not be taken or released.
 */
public class LockServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public LockServiceException(String message) {
		super(message);
	}

	public LockServiceException(Throwable cause) {
		super(cause);
	}

	public LockServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
