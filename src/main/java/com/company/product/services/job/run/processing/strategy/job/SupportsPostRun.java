package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;

/**
 * A job action that takes part in the post run (cleanup) of the workflow. Post-run actions run
 * even when the main run failed or was stopped.
 */
public interface SupportsPostRun extends JobAction {

    RunJobActionResponse postRun(RunJobActionRequest request);

    /**
     * Relative weight of the post run of this action, used to split the job progress.
     */
    int getPostRunWeight(JobRunContext jobRunContext);
}
