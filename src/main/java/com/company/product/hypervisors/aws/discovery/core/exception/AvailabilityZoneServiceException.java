/*
 * Service exception for availability zone work; each of its four constructors hands its message
 * and cause unchanged to the generic service exception.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while reading or saving the availability zones of an AWS region.
 */
public class AvailabilityZoneServiceException extends GenericServiceException {

    /**
     * Fixed serialization version for this exception class.
     */
    private static final long serialVersionUID = 1L;

    public AvailabilityZoneServiceException() {
        super();
    }

    public AvailabilityZoneServiceException(String message) {
        super(message);
    }

    public AvailabilityZoneServiceException(Throwable cause) {
        super(cause);
    }

    public AvailabilityZoneServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
