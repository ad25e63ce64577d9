package com.company.product.services.util.storage.core;

/**
 * A storage folder could not be found, created or used.
 */
public class StorageFolderServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public StorageFolderServiceException(String message) {
		super(message);
	}

	public StorageFolderServiceException(Throwable cause) {
		super(cause);
	}

	public StorageFolderServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
