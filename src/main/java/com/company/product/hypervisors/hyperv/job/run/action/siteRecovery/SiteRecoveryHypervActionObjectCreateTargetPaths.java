package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Creates the folders on the Hyper-V host the data copy of a failback item writes to: the job object step HypervCreateTargetPaths run for the site recovery object.
 */
@Component("SiteRecoveryHypervActionObjectCreateTargetPaths")
@Scope("prototype")
public class SiteRecoveryHypervActionObjectCreateTargetPaths extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "HypervCreateTargetPaths";
    }
}
