package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * Failure reported by the Esx Host Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class EsxHostServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public EsxHostServiceException(String message) {
        super(message);
    }

    public EsxHostServiceException(Throwable cause) {
        super(cause);
    }

    public EsxHostServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
