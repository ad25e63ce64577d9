package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/**
 * Failure reported by the Storage Profile Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class StorageProfileServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public StorageProfileServiceException(String message) {
        super(message);
    }

    public StorageProfileServiceException(Throwable cause) {
        super(cause);
    }

    public StorageProfileServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
