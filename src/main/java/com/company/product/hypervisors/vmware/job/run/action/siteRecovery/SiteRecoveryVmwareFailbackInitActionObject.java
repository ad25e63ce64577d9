package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Sets up a VMware failback item: the original VM (or a new one) the replica goes back to: the job object step VmwareFailbackInitJobObject run for the site recovery object.
 */
@Component("SiteRecoveryVmwareFailbackInitActionObject")
@Scope("prototype")
public class SiteRecoveryVmwareFailbackInitActionObject extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "VmwareFailbackInitJobObject";
    }
}
