/*
 * Service exception for EC2 instance work; each of its four constructors hands its message and
 * cause unchanged to the generic service exception.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while reading or saving the EC2 instances of an AWS region.
 */
public class Ec2InstanceServiceException extends GenericServiceException {

    /**
     * Fixed serialization version for this exception class.
     */
    private static final long serialVersionUID = 1L;

    public Ec2InstanceServiceException() {
        super();
    }

    public Ec2InstanceServiceException(String message) {
        super(message);
    }

    public Ec2InstanceServiceException(Throwable cause) {
        super(cause);
    }

    public Ec2InstanceServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
