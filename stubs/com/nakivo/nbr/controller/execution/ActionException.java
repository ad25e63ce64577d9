// Stand-in for the program maker's controller library (com.nakivo.nbr.controller), which no registry serves.
// Minimal own code: only the members the job run engine calls.
package com.nakivo.nbr.controller.execution;

/**
 * A failed action of the controller library, with the kind of failure.
 */
public class ActionException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum FailureReason {
        STOPPED("Action was stopped"),
        FAILED("Action failed"),
        TIMED_OUT("Action timed out");

        private final String message;

        FailureReason(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    private final FailureReason failureReason;

    public ActionException(FailureReason failureReason) {
        super(failureReason.getMessage());
        this.failureReason = failureReason;
    }

    public ActionException(String message) {
        super(message);
        this.failureReason = FailureReason.FAILED;
    }

    public FailureReason getFailureReason() {
        return failureReason;
    }
}
