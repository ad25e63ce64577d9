package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Keeps the original name and settings of the VMware source VM on the VM the item switched to: the job object step VmwareApplyOriginalInfoToTargetObject run for the site recovery object.
 */
@Component("SiteRecoveryVmwareVmSetOriginalInfo")
@Scope("prototype")
public class SiteRecoveryVmwareVmSetOriginalInfo extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "VmwareApplyOriginalInfoToTargetObject";
    }
}
