package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource.AbstractReplicaLockResources;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks the replica a test or planned failover writes a last replication to (exclusively) and its source VM (shared unless the expert setting asks for exclusive source locks).
 */
@Component("SiteRecoveryReplicationLockResources")
@Scope("prototype")
public class SiteRecoveryReplicationLockResources extends AbstractReplicaLockResources {

    @Override
    protected boolean isReplicaExclusive(RunSiteRecoveryActionItemRequest request) {
        return true;
    }

    @Override
    protected boolean isSourceExclusive(RunSiteRecoveryActionItemRequest request) {
        return getLockSourceExclusively();
    }
}
