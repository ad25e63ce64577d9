/*
 * Service exception for subnet work; each of its four constructors hands message and cause
 * unchanged to the generic service exception.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while reading or saving the subnets of an AWS VPC.
 */
public class SubnetServiceException extends GenericServiceException {

    /**
     * Fixed serialization version for this exception class.
     */
    private static final long serialVersionUID = 1L;

    public SubnetServiceException() {
        super();
    }

    public SubnetServiceException(String message) {
        super(message);
    }

    public SubnetServiceException(Throwable cause) {
        super(cause);
    }

    public SubnetServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
