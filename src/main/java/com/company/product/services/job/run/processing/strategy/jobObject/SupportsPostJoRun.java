package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;

/**
 * A job object action that takes part in the post run of a job object, after all job objects
 * finished their main run.
 */
public interface SupportsPostJoRun extends JobObjectAction {

    RunJobObjectActionResponse postRun(RunJobObjectActionRequest request);

    /**
     * Share of the job object's progress this step takes; actions that do no heavy work keep
     * the weight of a light step.
     */
    default int getPostRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 1;
    }
}
