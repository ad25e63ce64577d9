/*
 * Checked exception the execution step service throws when a read or write through the resolver
 * fails; the service passes the underlying exception as its cause.
 */
package com.company.product.services.job.executionStep;

/**
 * A failure of the execution step service.
 */
public class JobExecutionStepServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public JobExecutionStepServiceException(String message) {
        super(message);
    }

    public JobExecutionStepServiceException(Throwable cause) {
        super(cause);
    }

    public JobExecutionStepServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
