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

    int getPostRunWeight(JobObjectRunContext jobObjectRunContext);
}
