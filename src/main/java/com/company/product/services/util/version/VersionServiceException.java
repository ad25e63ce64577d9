package com.company.product.services.util.version;

/**
 * The product version could not be read.
 */
public class VersionServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public VersionServiceException(String message) {
		super(message);
	}

	public VersionServiceException(Throwable cause) {
		super(cause);
	}
}
