package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * Failure reported by the Tag Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class TagServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public TagServiceException(String message) {
        super(message);
    }

    public TagServiceException(Throwable cause) {
        super(cause);
    }

    public TagServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
