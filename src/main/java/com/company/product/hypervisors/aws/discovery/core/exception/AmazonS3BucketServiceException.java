/*
 * Service exception for S3 bucket work; each of its four constructors hands its message and cause
 * unchanged to the generic service exception.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while reading or saving the S3 buckets of an AWS account.
 */
public class AmazonS3BucketServiceException extends GenericServiceException {

    /**
     * Fixed serialization version for this exception class.
     */
    private static final long serialVersionUID = 1L;

    public AmazonS3BucketServiceException() {
        super();
    }

    public AmazonS3BucketServiceException(String message) {
        super(message);
    }

    public AmazonS3BucketServiceException(Throwable cause) {
        super(cause);
    }

    public AmazonS3BucketServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
