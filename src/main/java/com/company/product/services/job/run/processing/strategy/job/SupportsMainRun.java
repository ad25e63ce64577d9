package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

/**
 * A job action that takes part in the main run of the workflow.
 */
public interface SupportsMainRun extends JobAction {

    RunJobActionResponse run(RunJobActionRequest request);

    /**
     * Relative weight of the main run of this action, used to split the job progress.
     */
    int getRunWeight(JobRunContext jobRunContext);
}
