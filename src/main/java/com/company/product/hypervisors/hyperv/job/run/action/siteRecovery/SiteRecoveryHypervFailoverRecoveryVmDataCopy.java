package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRunWithPost;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Recovers the Hyper-V VM of a failover item from its replica: the job object step HypervRecoveryVmDataCopy run for the site recovery object.
 */
@Component("SiteRecoveryHypervFailoverRecoveryVmDataCopy")
@Scope("prototype")
public class SiteRecoveryHypervFailoverRecoveryVmDataCopy extends AbstractJobObjectStepRunWithPost {

    @Override
    protected String getJobObjectStepName() {
        return "HypervRecoveryVmDataCopy";
    }
}
