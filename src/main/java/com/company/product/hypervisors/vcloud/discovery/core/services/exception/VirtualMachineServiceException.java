package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/**
 * Failure reported by the Virtual Machine Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class VirtualMachineServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public VirtualMachineServiceException(String message) {
        super(message);
    }

    public VirtualMachineServiceException(Throwable cause) {
        super(cause);
    }

    public VirtualMachineServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
