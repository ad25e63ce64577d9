package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRunWithPost;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Selects and locks the transporters the data copy of a Hyper-V failover item uses, and releases them in the post run: the job object step HypervSelectAndLockTransporters run for the site recovery object.
 */
@Component("SiteRecoveryHypervSelectAndLockTransporters")
@Scope("prototype")
public class SiteRecoveryHypervSelectAndLockTransporters extends AbstractJobObjectStepRunWithPost {

    @Override
    protected String getJobObjectStepName() {
        return "HypervSelectAndLockTransporters";
    }
}
