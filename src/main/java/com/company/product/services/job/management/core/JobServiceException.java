package com.company.product.services.job.management.core;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure of a job management operation (create, edit, enable, remove, run or stop a job).
 */
public class JobServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public JobServiceException() {
        super();
    }

    public JobServiceException(final String message) {
        super(message);
    }

    public JobServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public JobServiceException(final Throwable cause) {
        super(cause);
    }
}
