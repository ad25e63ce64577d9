package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;

/**
 * Builds the job-level workflow of one (job type, hypervisor type) pair. Implementations register
 * themselves with the JobRunnerService.
 */
public interface JobRunStrategy {

    GetJobActionsResponse getJobActions(JobRunContext context);

    /**
     * A message posted to the running job. The strategy sees it before the current action.
     */
    void postMessage(JobRunContext context, CommonConstants.JOB_MESSAGE message);
}
