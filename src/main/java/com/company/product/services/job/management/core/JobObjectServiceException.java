/*
 * Four constructors forward nothing, a message, a cause, or both to GenericServiceException
 * unchanged. The class adds no state beyond its fixed serialVersionUID, so it differs from its
 * parent only in type, which lets callers catch job-object failures on their own.
 */
package com.company.product.services.job.management.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of an operation on the source objects of a job.
 */
public class JobObjectServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public JobObjectServiceException() {
        super();
    }

    public JobObjectServiceException(final String message) {
        super(message);
    }

    public JobObjectServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public JobObjectServiceException(final Throwable cause) {
        super(cause);
    }
}
