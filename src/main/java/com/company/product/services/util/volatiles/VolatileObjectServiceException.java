package com.company.product.services.util.volatiles;

/**
 * A volatile object could not be recorded, found or removed.
 */
public class VolatileObjectServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public VolatileObjectServiceException(String message) {
		super(message);
	}

	public VolatileObjectServiceException(Throwable cause) {
		super(cause);
	}

	public VolatileObjectServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
