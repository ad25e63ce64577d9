package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Points the Hyper-V replication job at the machines again once the item was failed back: the job object step HypervReconfigureReplicationJob run for the site recovery object.
 */
@Component("SiteRecoveryHypervReconfigureReplicationJob")
@Scope("prototype")
public class SiteRecoveryHypervReconfigureReplicationJob extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "HypervReconfigureReplicationJob";
    }
}
