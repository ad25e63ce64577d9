/*
 * Service exception for security group work; each of its four constructors hands message and cause
 * unchanged to the generic service exception.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while reading or saving the security groups of an AWS VPC.
 */
public class SecurityGroupServiceException extends GenericServiceException {

    /**
     * Fixed serialization version for this exception class.
     */
    private static final long serialVersionUID = 1L;

    public SecurityGroupServiceException() {
        super();
    }

    public SecurityGroupServiceException(String message) {
        super(message);
    }

    public SecurityGroupServiceException(Throwable cause) {
        super(cause);
    }

    public SecurityGroupServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
