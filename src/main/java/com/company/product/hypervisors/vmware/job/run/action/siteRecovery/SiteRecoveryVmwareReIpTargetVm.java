package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Applies the re-IP rules to the VMware VM the item switched to: the job object step VmwareReIpTargetVm run for the site recovery object.
 */
@Component("SiteRecoveryVmwareReIpTargetVm")
@Scope("prototype")
public class SiteRecoveryVmwareReIpTargetVm extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "VmwareReIpTargetVm";
    }
}
