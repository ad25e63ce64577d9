package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.listeners;

import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.services.job.run.jobRunner.JobRunContext;

/**
 * Tells a plugin job of a site recovery item to stop when the job run is stopped or ran past its
 * schedule end time.
 */
public class SiteRecoveryActionItemStopListener implements JobStopListener {

    private final JobRunContext context;

    public SiteRecoveryActionItemStopListener(JobRunContext context) {
        this.context = context;
    }

    @Override
    public boolean isStopped() {
        return context.isStoppedOrScheduleEndTimeNotInLimits();
    }
}
