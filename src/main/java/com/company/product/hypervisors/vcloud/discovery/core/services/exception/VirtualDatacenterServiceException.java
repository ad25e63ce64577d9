package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/**
 * Failure reported by the Virtual Datacenter Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class VirtualDatacenterServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public VirtualDatacenterServiceException(String message) {
        super(message);
    }

    public VirtualDatacenterServiceException(Throwable cause) {
        super(cause);
    }

    public VirtualDatacenterServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
