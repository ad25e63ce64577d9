package com.company.product.api.hypervisors.vmware.iofilter;

/**
 * Failure reported by the Setup Rtr Service Management: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class SetupRtrServiceManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public SetupRtrServiceManagementException(String message) {
        super(message);
    }

    public SetupRtrServiceManagementException(Throwable cause) {
        super(cause);
    }

    public SetupRtrServiceManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
