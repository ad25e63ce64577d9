package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * Failure reported by the Datastore Cluster Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class DatastoreClusterServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DatastoreClusterServiceException(String message) {
        super(message);
    }

    public DatastoreClusterServiceException(Throwable cause) {
        super(cause);
    }

    public DatastoreClusterServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
