package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

/**
 * A job object action that takes part in the main run of a job object.
 */
public interface SupportsMainJoRun extends JobObjectAction {

    RunJobObjectActionResponse run(RunJobObjectActionRequest request);

    /**
     * Share of the job object's progress this step takes; actions that do no heavy work keep
     * the weight of a light step.
     */
    default int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }
}
