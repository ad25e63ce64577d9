package com.company.product.hypervisors.vcloud.discovery.core.services.exception;

/**
 * Failure reported by the Vcloud Discovery Service: it wraps the cause (a host, database or validation error)
 * or carries a message for the user.
 */
public class VcloudDiscoveryServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public VcloudDiscoveryServiceException(String message) {
        super(message);
    }

    public VcloudDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

    public VcloudDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
