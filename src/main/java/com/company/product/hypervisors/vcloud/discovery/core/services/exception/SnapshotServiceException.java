package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/**
 * Failure reported by the Snapshot Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class SnapshotServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public SnapshotServiceException(String message) {
        super(message);
    }

    public SnapshotServiceException(Throwable cause) {
        super(cause);
    }

    public SnapshotServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
