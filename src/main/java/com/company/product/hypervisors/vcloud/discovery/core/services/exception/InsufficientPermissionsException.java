package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/**
 * Failure reported by the Insufficient Permissions: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class InsufficientPermissionsException extends Exception {

    private static final long serialVersionUID = 1L;

    public InsufficientPermissionsException(String message) {
        super(message);
    }

    public InsufficientPermissionsException(Throwable cause) {
        super(cause);
    }

    public InsufficientPermissionsException(String message, Throwable cause) {
        super(message, cause);
    }
}
