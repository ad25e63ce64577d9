package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * Failure reported by the Datastore Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class DatastoreServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatastoreServiceException(String message) {
        super(message);
    }

    public DatastoreServiceException(Throwable cause) {
        super(cause);
    }

    public DatastoreServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
