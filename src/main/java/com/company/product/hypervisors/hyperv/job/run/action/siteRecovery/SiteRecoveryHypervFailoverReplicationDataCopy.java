package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRunWithPost;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Replicates the Hyper-V source VM of a test or planned failover item into its replica once more: the job object step HypervReplicationDataCopy run for the replication job object of the item (source VM -> replica).
 */
@Component("SiteRecoveryHypervFailoverReplicationDataCopy")
@Scope("prototype")
public class SiteRecoveryHypervFailoverReplicationDataCopy extends AbstractJobObjectStepRunWithPost {

    @Override
    protected String getJobObjectStepName() {
        return "HypervReplicationDataCopy";
    }

    @Override
    protected SourceObject getStepObject(RunSiteRecoveryActionItemRequest request) {
        return request.getActionItemContext().getReplicationJobObject();
    }
}
