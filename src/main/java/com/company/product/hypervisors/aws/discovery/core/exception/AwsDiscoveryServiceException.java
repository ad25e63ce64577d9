/*
 * Service exception for discovery calls; each of its four constructors hands its message and cause
 * unchanged to the generic service exception.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while an AWS discovery call (create, update, refresh, removal).
 */
public class AwsDiscoveryServiceException extends GenericServiceException {

    /**
     * Fixed serialization version for this exception class.
     */
    private static final long serialVersionUID = 1L;

    public AwsDiscoveryServiceException() {
        super();
    }

    public AwsDiscoveryServiceException(String message) {
        super(message);
    }

    public AwsDiscoveryServiceException(Throwable cause) {
        super(cause);
    }

    public AwsDiscoveryServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
