package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Applies the re-IP rules to the Hyper-V VM the item switched to: the job object step HypervReIpTargetVm run for the site recovery object.
 */
@Component("SiteRecoveryHypervReIpTargetVm")
@Scope("prototype")
public class SiteRecoveryHypervReIpTargetVm extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "HypervReIpTargetVm";
    }
}
