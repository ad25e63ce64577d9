package com.company.product.services.job.run.processing.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.util.Collection;

/**
 * A job-level action of a job run workflow. Strategies create actions as prototype beans, set the
 * event activity they report under and optionally hand them a configuration.
 */
public interface JobAction {

    /**
     * @param activity the event activity the action reports its events under
     */
    void setActivity(EventConstants.ACTIVITY activity);

    EventConstants.ACTIVITY getActivityType();

    /**
     * Gives the action a strategy-specific configuration, e.g. the list of job change types that
     * an apply-changes action handles.
     */
    void configure(Object configuration);

    /**
     * A message posted to the running job while this action runs.
     */
    void post(JobRunContext context, CommonConstants.JOB_MESSAGE message);

    /**
     * A stop request that reaches the action while it runs. For a SPECIFIC stop, sourceVids holds
     * the stopped source objects; for ALL it may be empty.
     */
    void stop(JobRunTask.STOP_TYPE stopType, Collection<String> sourceVids);
}
