/*
 * Checked base for storage snapshot call failures, which StorageNotFoundException extends; its
 * four constructors hand message and cause straight to Exception.
 */
package com.company.product.services.storagesnapshot.exception;

/**
 * Checked failure of a storage array snapshot call.
 */
public class StorageServiceException extends Exception {

    public StorageServiceException() {
        super();
    }

    public StorageServiceException(String message) {
        super(message);
    }

    public StorageServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageServiceException(Throwable cause) {
        super(cause);
    }
}
