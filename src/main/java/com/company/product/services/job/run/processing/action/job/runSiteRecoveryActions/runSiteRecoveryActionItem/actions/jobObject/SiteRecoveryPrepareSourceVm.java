package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.jobObject;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prepares the protected source VM of the item for the last replication before a switch-over: the job object step PrepareSourceVm run for the site recovery object.
 */
@Component("SiteRecoveryPrepareSourceVm")
@Scope("prototype")
public class SiteRecoveryPrepareSourceVm extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "PrepareSourceVm";
    }
}
