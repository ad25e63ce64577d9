package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRunWithPost;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Recovers the VMware VM of a failover item from its replica: the job object step VmwareRecoveryVmDataCopy run for the site recovery object.
 */
@Component("SiteRecoveryVmwareFailoverRecoveryVmDataCopy")
@Scope("prototype")
public class SiteRecoveryVmwareFailoverRecoveryVmDataCopy extends AbstractJobObjectStepRunWithPost {

    @Override
    protected String getJobObjectStepName() {
        return "VmwareRecoveryVmDataCopy";
    }
}
