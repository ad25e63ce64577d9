package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * Failure reported by the Network Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class NetworkServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public NetworkServiceException(String message) {
        super(message);
    }

    public NetworkServiceException(Throwable cause) {
        super(cause);
    }

    public NetworkServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
