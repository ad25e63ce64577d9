package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Points the VMware replication job at the machines again once the item was failed back: the job object step VmwareReconfigureReplicationJob run for the site recovery object.
 */
@Component("SiteRecoveryVmwareReconfigureReplicationJob")
@Scope("prototype")
public class SiteRecoveryVmwareReconfigureReplicationJob extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "VmwareReconfigureReplicationJob";
    }
}
