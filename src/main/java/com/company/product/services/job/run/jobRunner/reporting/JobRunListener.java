package com.company.product.services.job.run.jobRunner.reporting;

import com.company.product.services.core.progress.ProgressListener;

/**
 * Listener handed to a job action: the execution it runs for and the progress listener that maps
 * the action's progress into its span of the job progress.
 */
public class JobRunListener {

    private final Long jobExecutionId;
    private final ProgressListener progressListener;

    public JobRunListener(Long jobExecutionId, ProgressListener progressListener) {
        this.jobExecutionId = jobExecutionId;
        this.progressListener = progressListener;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }
}
