package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/**
 * Failure reported by the Vcloud Director Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class VcloudDirectorServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public VcloudDirectorServiceException(String message) {
        super(message);
    }

    public VcloudDirectorServiceException(Throwable cause) {
        super(cause);
    }

    public VcloudDirectorServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
