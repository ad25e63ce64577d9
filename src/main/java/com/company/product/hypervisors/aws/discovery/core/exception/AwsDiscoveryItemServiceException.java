/*
 * Service exception for discovery item work; each of its four constructors hands its message and
 * cause unchanged to the generic service exception.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while reading or saving AWS discovery items (accounts).
 */
public class AwsDiscoveryItemServiceException extends GenericServiceException {

    /**
     * Fixed serialization version for this exception class.
     */
    private static final long serialVersionUID = 1L;

    public AwsDiscoveryItemServiceException() {
        super();
    }

    public AwsDiscoveryItemServiceException(String message) {
        super(message);
    }

    public AwsDiscoveryItemServiceException(Throwable cause) {
        super(cause);
    }

    public AwsDiscoveryItemServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
