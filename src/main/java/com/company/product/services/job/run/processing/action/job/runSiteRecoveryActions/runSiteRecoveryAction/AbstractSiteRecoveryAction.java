package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionRun;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the action-level steps of a site recovery action: the job alerter, the resolver and the
 * stop listener of the run.
 */
public abstract class AbstractSiteRecoveryAction implements ActionRun {

    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected GenericResolver gr;

    /**
     * A stop listener that reports stopped when the request's own stop listener does, or when the
     * job run was stopped or ran past its schedule end time.
     */
    protected StopListener createStopListener(RunSiteRecoveryActionRequest request) {
        return new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                if (request.getStopListener() != null && request.getStopListener().isStopped()) {
                    return true;
                }
                return request.getJobRunContext() != null && request.getJobRunContext().isStoppedOrScheduleEndTimeNotInLimits();
            }
        };
    }

    /**
     * True when the request's own stop listener was stopped, or the job run was stopped or ran
     * past its schedule end time.
     */
    protected boolean isStopped(RunSiteRecoveryActionRequest request) {
        return createStopListener(request).isStopped();
    }
}
