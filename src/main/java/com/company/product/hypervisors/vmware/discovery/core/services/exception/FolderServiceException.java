package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * Failure reported by the Folder Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class FolderServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public FolderServiceException(String message) {
        super(message);
    }

    public FolderServiceException(Throwable cause) {
        super(cause);
    }

    public FolderServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
