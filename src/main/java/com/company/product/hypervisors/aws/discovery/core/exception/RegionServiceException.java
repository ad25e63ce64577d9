/*
 * Service exception for region work; each of its four constructors hands its message and cause
 * unchanged to the generic service exception.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while reading or saving the regions of an AWS account.
 */
public class RegionServiceException extends GenericServiceException {

    /**
     * Fixed serialization version for this exception class.
     */
    private static final long serialVersionUID = 1L;

    public RegionServiceException() {
        super();
    }

    public RegionServiceException(String message) {
        super(message);
    }

    public RegionServiceException(Throwable cause) {
        super(cause);
    }

    public RegionServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
