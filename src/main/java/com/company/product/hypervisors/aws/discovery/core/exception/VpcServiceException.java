/*
 * Service exception for VPC work; each of its four constructors hands message and cause unchanged
 * to the generic service exception.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while reading or saving the VPCs of an AWS region.
 */
public class VpcServiceException extends GenericServiceException {

    /**
     * Fixed serialization version for this exception class.
     */
    private static final long serialVersionUID = 1L;

    public VpcServiceException() {
        super();
    }

    public VpcServiceException(String message) {
        super(message);
    }

    public VpcServiceException(Throwable cause) {
        super(cause);
    }

    public VpcServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
