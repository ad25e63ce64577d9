package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRunWithPost;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Selects and locks the transporters the data copy of a VMware failover item uses, and releases them in the post run: the job object step VmwareSelectAndLockTransporters run for the site recovery object.
 */
@Component("SiteRecoveryVmwareSelectAndLockTransporters")
@Scope("prototype")
public class SiteRecoveryVmwareSelectAndLockTransporters extends AbstractJobObjectStepRunWithPost {

    @Override
    protected String getJobObjectStepName() {
        return "VmwareSelectAndLockTransporters";
    }
}
