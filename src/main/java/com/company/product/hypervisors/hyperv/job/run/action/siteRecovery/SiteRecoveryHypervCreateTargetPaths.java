package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Creates the folders on the Hyper-V host the data copy of a failover item writes to: the job object step HypervCreateTargetPaths run for the site recovery object.
 */
@Component("SiteRecoveryHypervCreateTargetPaths")
@Scope("prototype")
public class SiteRecoveryHypervCreateTargetPaths extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "HypervCreateTargetPaths";
    }
}
