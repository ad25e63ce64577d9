/*
 * GenericServiceException subtype for ICT failures; the four usual constructor forms pass straight
 * to the parent.
 */
package com.company.product.services.ict;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while collecting or applying inventory changes to jobs (ICT).
 */
public class IctServiceException extends GenericServiceException {

    /**
     * Explicit serial version for Java serialization of this exception.
     */
    private static final long serialVersionUID = 1L;

    public IctServiceException() {
        super();
    }

    public IctServiceException(final String message) {
        super(message);
    }

    public IctServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public IctServiceException(final Throwable cause) {
        super(cause);
    }
}
