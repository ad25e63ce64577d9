package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

/**
 * A job object action that cleans up right after the main run of its job object ended.
 */
public interface SupportsCleanupJoRun extends JobObjectAction {

    /**
     * When the cleanup of an action runs.
     */
    enum MODE {
        /** cleanup runs whether or not the main run of the action was reached */
        ALWAYS,
        /** cleanup runs only when the main run of the action was started */
        IF_MAIN_RUN_STARTED
    }

    RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request);

    int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext);

    default MODE getCleanupMode() {
        return MODE.IF_MAIN_RUN_STARTED;
    }
}
