package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.job.run.processing.action.job.RefreshInaccessibleTransporter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes the transporters of the site recovery job that are inaccessible now, before the
 * action looks for available ones: the job step RefreshInaccessibleTransporter run for the site
 * recovery job.
 */
@Component("SiteRecoveryRefreshInaccessibleTransporter")
@Scope("prototype")
public class SiteRecoveryRefreshInaccessibleTransporter extends AbstractJobStepRun {

    @Override
    protected String getJobStepName() {
        return RefreshInaccessibleTransporter.BEAN_NAME;
    }
}
