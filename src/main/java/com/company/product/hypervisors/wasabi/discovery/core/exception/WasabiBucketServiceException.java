/*
 * Signals a failed read or save of Wasabi buckets as a GenericServiceException subtype; each
 * constructor hands its message and cause straight to the parent class.
 */
package com.company.product.hypervisors.wasabi.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while reading or saving the buckets of a Wasabi region.
 */
public class WasabiBucketServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    /**
     * For callers that need only the exception type.
     */
    public WasabiBucketServiceException() {
        super();
    }

    public WasabiBucketServiceException(String message) {
        super(message);
    }

    public WasabiBucketServiceException(Throwable cause) {
        super(cause);
    }

    public WasabiBucketServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
