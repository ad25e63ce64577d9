package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Sets up a Hyper-V failback item: the original VM (or a new one) the replica goes back to: the job object step HypervFailbackInitJobObject run for the site recovery object.
 */
@Component("SiteRecoveryHypervFailbackInitActionObject")
@Scope("prototype")
public class SiteRecoveryHypervFailbackInitActionObject extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "HypervFailbackInitJobObject";
    }
}
