package com.company.product.hypervisors.vmware.job.run.action.siteRecovery;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRunWithPost;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Replicates the VMware source VM of a test or planned failover item into its replica once more: the job object step VmwareReplicationDataCopy run for the replication job object of the item (source VM -> replica).
 */
@Component("SiteRecoveryVmwareFailoverReplicationDataCopy")
@Scope("prototype")
public class SiteRecoveryVmwareFailoverReplicationDataCopy extends AbstractJobObjectStepRunWithPost {

    @Override
    protected String getJobObjectStepName() {
        return "VmwareReplicationDataCopy";
    }

    @Override
    protected SourceObject getStepObject(RunSiteRecoveryActionItemRequest request) {
        return request.getActionItemContext().getReplicationJobObject();
    }
}
