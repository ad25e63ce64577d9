package com.company.product.services.job.run.processing.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.util.logging.Alerter;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the job object actions: the job alerter, the resolver and the activity the action
 * reports under.
 */
public abstract class AbstractJobObjectAction implements JobObjectAction {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    protected EventConstants.ACTIVITY activity;

    @Override
    public void setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
    }

    @Override
    public EventConstants.ACTIVITY getActivityType() {
        return activity;
    }

    /**
     * Messages are ignored unless the action overrides this.
     */
    @Override
    public void post(JobObjectRunContext context, CommonConstants.JOB_MESSAGE message) {
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        return null;
    }

    @Override
    public LogicalStep.STEP getFinishLogicalStep(Job.TYPE jobType) {
        return null;
    }

    /**
     * Throws when the job's type is not among the supported ones. A null or empty set supports
     * every job type.
     */
    protected void assertSupportedJob(Job job, Set<Job.TYPE> supportedJobTypes) {
        if (supportedJobTypes == null || supportedJobTypes.isEmpty()) {
            return;
        }
        if (!supportedJobTypes.contains(job.getType())) {
            throw new FeatureNotSupportedException("unsupported job type: " + job.getType());
        }
    }
}
