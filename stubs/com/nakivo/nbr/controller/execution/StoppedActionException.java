// Stand-in for the program maker's controller library (com.nakivo.nbr.controller), which no registry serves.
// Minimal own code: only the members the job run engine calls.
package com.nakivo.nbr.controller.execution;

/**
 * The action was stopped on request.
 */
public class StoppedActionException extends ActionException {

    private static final long serialVersionUID = 1L;

    public StoppedActionException() {
        super(FailureReason.STOPPED);
    }
}
