package com.company.product.services.job.jobExecution.exceptions;

/**
 * The job is already being run by another runner thread, so a second run is refused.
 */
public class AlreadyRunningException extends JobExecutionServiceException {

    private static final long serialVersionUID = 1L;

    public AlreadyRunningException(String message) {
        super(message);
    }
}
