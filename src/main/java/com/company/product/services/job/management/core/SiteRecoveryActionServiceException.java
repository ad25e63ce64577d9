/*
 * A checked failure type for site recovery action operations. Each constructor passes its message
 * and/or cause unchanged to GenericServiceException.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of an operation on the actions of a site recovery job.
 */
public class SiteRecoveryActionServiceException extends GenericServiceException {

    /**
     * Fixed serialization version; the class adds no state of its own.
     */
    private static final long serialVersionUID = 1L;

    public SiteRecoveryActionServiceException() {
        super();
    }

    public SiteRecoveryActionServiceException(final String message) {
        super(message);
    }

    public SiteRecoveryActionServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public SiteRecoveryActionServiceException(final Throwable cause) {
        super(cause);
    }
}
