package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/**
 * Failure reported by the Vapp Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class VappServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public VappServiceException(String message) {
        super(message);
    }

    public VappServiceException(Throwable cause) {
        super(cause);
    }

    public VappServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
