package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.jobObject;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Removes what an earlier failback of the item left on its machines before the failback copies data: the job object step FailbackJobCleanup run for the site recovery object.
 */
@Component("SiteRecoveryFailbackActionCleanup")
@Scope("prototype")
public class SiteRecoveryFailbackActionCleanup extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "FailbackJobCleanup";
    }
}
