package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;

/**
 * An action of the per-job-object workflow. Strategies create actions as prototype beans and set
 * the event activity they report under.
 */
public interface JobObjectAction {

    void setActivity(EventConstants.ACTIVITY activity);

    EventConstants.ACTIVITY getActivityType();

    /**
     * A message posted to the running job while this action runs for the job object.
     */
    void post(JobObjectRunContext context, CommonConstants.JOB_MESSAGE message);

    /**
     * The logical step the job object enters when the main run of this action starts, or null
     * when the action does not start a logical step.
     *
     * @param mainRunCounter how many main runs of this action were started before (retries)
     */
    LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType);

    /**
     * The logical step that is finished when the main run of this action ends, or null.
     */
    LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType);
}
