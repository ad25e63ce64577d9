package com.company.product.hypervisors.vmware.discovery.core.services.exception;

/**
 * Failure reported by the Vmware Discovery Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class VmwareDiscoveryServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public VmwareDiscoveryServiceException(String message) {
        super(message);
    }

    public VmwareDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

    public VmwareDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
