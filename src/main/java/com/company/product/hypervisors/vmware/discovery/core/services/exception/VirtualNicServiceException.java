package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * Failure reported by the Virtual Nic Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class VirtualNicServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public VirtualNicServiceException(String message) {
        super(message);
    }

    public VirtualNicServiceException(Throwable cause) {
        super(cause);
    }

    public VirtualNicServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
