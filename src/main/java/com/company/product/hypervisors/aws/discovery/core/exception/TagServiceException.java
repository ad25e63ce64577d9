/*
 * Service exception for tag work; each of its four constructors hands message and cause unchanged
 * to the generic service exception.
 */
package com.company.product.hypervisors.aws.discovery.core.exception;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while reading or saving the tags of AWS objects.
 */
public class TagServiceException extends GenericServiceException {

    /**
     * Fixed serialization version for this exception class.
     */
    private static final long serialVersionUID = 1L;

    public TagServiceException() {
        super();
    }

    public TagServiceException(String message) {
        super(message);
    }

    public TagServiceException(Throwable cause) {
        super(cause);
    }

    public TagServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
