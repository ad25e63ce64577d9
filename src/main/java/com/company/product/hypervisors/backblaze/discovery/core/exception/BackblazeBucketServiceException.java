/*
 * Exception type for bucket failures. Its four constructors pass straight to
 * GenericServiceException, with no message, a message, a cause, or both.
 */
package com.company.product.hypervisors.backblaze.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while reading or saving the buckets of a Backblaze B2 account.
 */
public class BackblazeBucketServiceException extends GenericServiceException {

    /**
     * Fixed serialization id, kept at 1 for every instance of this class.
     */
    private static final long serialVersionUID = 1L;

    public BackblazeBucketServiceException() {
        super();
    }

    public BackblazeBucketServiceException(String message) {
        super(message);
    }

    public BackblazeBucketServiceException(Throwable cause) {
        super(cause);
    }

    public BackblazeBucketServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
