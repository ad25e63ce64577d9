package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.refresh;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes the source VM and the replica of the replication job object that protects the item
 * (test and planned failovers replicate once more before switching over).
 */
@Component("SiteRecoveryReplicationRefreshActionObjectResources")
@Scope("prototype")
public class SiteRecoveryReplicationRefreshActionObjectResources extends AbstractRefreshItemResources {

    @Override
    protected Set<String> getVids(RunSiteRecoveryActionItemRequest request) {
        return vids(getSourceVmVid(request), getReplicaVmVid(request));
    }
}
