/*
 * Carries the inputs of a job-level action as a mutable holder whose setters each return the same
 * request, so a caller can build it in one chained expression.
 */
package com.company.product.services.job.run.processing.call;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunListener;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;

import java.util.Map;

/**
 * Input of a job-level action: the run context, the job object strategies registered with the
 * runner (keyed "JOBTYPE_HVTYPE") and the listener for progress of the action.
 */
public class RunJobActionRequest {

    private JobRunContext context;
    /**
     * Holds the caller's map by reference, so later changes the caller makes to that map show
     * through this request; no key format is checked here.
     */
    private Map<String, JobObjectRunStrategy> jobObjectStrategyMap;
    private JobRunListener jobRunListener;

    public JobRunContext getContext() {
        return context;
    }

    /**
     * Nothing is validated, so a null context is stored as is.
     */
    public RunJobActionRequest setContext(JobRunContext context) {
        this.context = context;
        return this;
    }

    public Map<String, JobObjectRunStrategy> getJobObjectStrategyMap() {
        // Returns the stored map itself, or null when the setter was never called.
        return jobObjectStrategyMap;
    }

    public RunJobActionRequest setJobObjectStrategyMap(Map<String, JobObjectRunStrategy> jobObjectStrategyMap) {
        this.jobObjectStrategyMap = jobObjectStrategyMap;
        return this;
    }

    public JobRunListener getJobRunListener() {
        return jobRunListener;
    }

    public RunJobActionRequest setJobRunListener(JobRunListener jobRunListener) {
        this.jobRunListener = jobRunListener;
        return this;
    }
}
