package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobRunListener;

/**
 * Input of a job object action: the job object's run context (which knows the job run context)
 * and the listeners that take its progress, state and transfer figures.
 */
public class RunJobObjectActionRequest {

    private JobObjectRunContext context;
    private JobObjectRunListener jobObjectRunListener;
    private JobRunListener jobRunListener;

    public JobObjectRunContext getContext() {
        return context;
    }

    public RunJobObjectActionRequest setContext(JobObjectRunContext context) {
        this.context = context;
        return this;
    }

    /**
     * The context of the job run the job object belongs to, or null without a job object context.
     */
    public JobRunContext getParentContext() {
        return context == null ? null : context.getParentContext();
    }

    public JobObjectRunListener getJobObjectRunListener() {
        return jobObjectRunListener;
    }

    public RunJobObjectActionRequest setJobObjectRunListener(JobObjectRunListener jobObjectRunListener) {
        this.jobObjectRunListener = jobObjectRunListener;
        return this;
    }

    public JobRunListener getJobRunListener() {
        return jobRunListener;
    }

    public RunJobObjectActionRequest setJobRunListener(JobRunListener jobRunListener) {
        this.jobRunListener = jobRunListener;
        return this;
    }
}
