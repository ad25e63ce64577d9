/*
 * A checked exception for job execution service failures, built from a message, a cause or both;
 * AlreadyRunningException extends it to refuse a second run.
 */
package com.company.product.services.job.jobExecution.exceptions;

/**
 * A failure of the job execution service.
 */
public class JobExecutionServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public JobExecutionServiceException(String message) {
        super(message);
    }

    public JobExecutionServiceException(Throwable cause) {
        super(cause);
    }

    public JobExecutionServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
