package com.company.product.services.job.run.processing.action.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.util.logging.Alerter;

import java.util.Collection;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the job-level actions: the job alerter, the resolver, the job service, the activity the
 * action reports under and the configuration a strategy handed over.
 */
public abstract class AbstractJobAction implements JobAction {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected JobService jobService;

    protected EventConstants.ACTIVITY activity;

    protected Object configuration;

    @Override
    public void setActivity(EventConstants.ACTIVITY activity) {
        this.activity = activity;
    }

    @Override
    public EventConstants.ACTIVITY getActivityType() {
        return activity;
    }

    @Override
    public void configure(Object configuration) {
        this.configuration = configuration;
    }

    /**
     * Messages are ignored unless the action overrides this.
     */
    @Override
    public void post(JobRunContext context, CommonConstants.JOB_MESSAGE message) {
    }

    /**
     * Actions that run long enough to need it override this; the others check the context's
     * stop flag between their steps.
     */
    @Override
    public void stop(JobRunTask.STOP_TYPE stopType, Collection<String> sourceVids) {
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

    /**
     * A tape recovery job passes only when it recovers to a VM; other jobs pass.
     */
    protected void assertSupportedRecoveryTapeBackupToVmJob(Job job) {
        if (job.isRecoveryTapeBackup() && !job.isRecoveryTapeBackupToVm()) {
            throw new FeatureNotSupportedException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }
}
