package com.company.product.services.job.run.jobRunner.exception;

/**
 * A failure of a job action that says whether running the action again can help.
 */
public class JobActionException extends JobRunnerException {

    private static final long serialVersionUID = 1L;

    private final boolean canRetry;

    public JobActionException(String message, boolean canRetry) {
        super(message);
        this.canRetry = canRetry;
    }

    public JobActionException(String message, Throwable cause, boolean canRetry) {
        super(message, cause);
        this.canRetry = canRetry;
    }

    public boolean isCanRetry() {
        return canRetry;
    }
}
