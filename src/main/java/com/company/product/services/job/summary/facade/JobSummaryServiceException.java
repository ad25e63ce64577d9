/*
 * Reports a failure of the job summary service, with constructors that hand the message and cause
 * unchanged to GenericServiceException.
 */
package com.company.product.services.job.summary.facade;

import com.company.product.services.core.service.GenericServiceException;

/**
 * Failure while collecting the summary of a job.
 */
public class JobSummaryServiceException extends GenericServiceException {

    private static final long serialVersionUID = 1L;

    public JobSummaryServiceException() {
        super();
    }

    public JobSummaryServiceException(final String message) {
        super(message);
    }

    /**
     * Used when a message should go with the underlying cause.
     */
    public JobSummaryServiceException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public JobSummaryServiceException(final Throwable cause) {
        super(cause);
    }
}
