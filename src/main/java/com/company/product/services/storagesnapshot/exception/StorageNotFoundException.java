package com.company.product.services.storagesnapshot.exception;

/**
 * The storage array (or its volume) addressed by a snapshot call was not found.
 */
public class StorageNotFoundException extends StorageServiceException {

    public StorageNotFoundException() {
        super();
    }

    public StorageNotFoundException(String message) {
        super(message);
    }

    public StorageNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageNotFoundException(Throwable cause) {
        super(cause);
    }
}
