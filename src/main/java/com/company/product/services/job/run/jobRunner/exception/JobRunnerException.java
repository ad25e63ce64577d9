package com.company.product.services.job.run.jobRunner.exception;

/**
 * A failure while running a job or one of its actions.
 */
public class JobRunnerException extends Exception {

    private static final long serialVersionUID = 1L;

    public JobRunnerException() {
        super();
    }

    public JobRunnerException(String message) {
        super(message);
    }

    public JobRunnerException(Throwable cause) {
        super(cause);
    }

    public JobRunnerException(String message, Throwable cause) {
        super(message, cause);
    }
}
