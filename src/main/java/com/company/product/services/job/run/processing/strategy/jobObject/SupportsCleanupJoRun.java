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

    /**
     * Share of the job object's progress this step takes; actions that do no heavy work keep
     * the weight of a light step.
     */
    default int getCleanupRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }

    default MODE getCleanupMode() {
        return MODE.IF_MAIN_RUN_STARTED;
    }
}
