package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRunWithPost;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Selects and locks the transporters the data copy of a VMware failback item uses, and releases them in the post run: the job object step VmwareSelectAndLockTransporters run for the site recovery object.
 */
@Component("SiteRecoveryVmwareActionObjectSelectAndLockTransporters")
@Scope("prototype")
public class SiteRecoveryVmwareActionObjectSelectAndLockTransporters extends AbstractJobObjectStepRunWithPost {

    @Override
    protected String getJobObjectStepName() {
        return "VmwareSelectAndLockTransporters";
    }
}
