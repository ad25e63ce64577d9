/*
 * Checked exception of the storage folder calls; its three constructors pass a message, a cause or
 * both unchanged to Exception.
 */
package com.company.product.api.services.util.storage;

/**
 * A storage folder API call failed.
 */
public class StorageFolderManagementException extends Exception {

	/**
	 * Version of the serialized form.
	 */
	private static final long serialVersionUID = 1L;

	public StorageFolderManagementException(String message) {
		super(message);
	}

	public StorageFolderManagementException(Throwable cause) {
		super(cause);
	}

	public StorageFolderManagementException(String message, Throwable cause) {
		super(message, cause);
	}
}
