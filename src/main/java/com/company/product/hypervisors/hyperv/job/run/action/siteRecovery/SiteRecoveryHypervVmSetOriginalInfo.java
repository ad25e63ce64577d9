package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Keeps the original name and settings of the Hyper-V source VM on the VM the item switched to: the job object step HypervApplyOriginalInfoToTargetObject run for the site recovery object.
 */
@Component("SiteRecoveryHypervVmSetOriginalInfo")
@Scope("prototype")
public class SiteRecoveryHypervVmSetOriginalInfo extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "HypervApplyOriginalInfoToTargetObject";
    }
}
