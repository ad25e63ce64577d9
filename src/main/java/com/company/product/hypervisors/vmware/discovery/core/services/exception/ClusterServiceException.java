package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * Failure reported by the Cluster Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class ClusterServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ClusterServiceException(String message) {
        super(message);
    }

    public ClusterServiceException(Throwable cause) {
        super(cause);
    }

    public ClusterServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
