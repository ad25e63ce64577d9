/*
 * Reuses the inherited protective snapshot step and changes only which VM it targets: the replica
 * of the site recovery item, not its source VM.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.snapshot;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Snapshots the replica before a test or planned failover replicates into it once more.
 */
@Component("SiteRecoveryFailoverCreateSnapshotFromReplica")
@Scope("prototype")
public class SiteRecoveryFailoverCreateSnapshotFromReplica extends AbstractCreateProtectiveSnapshot {

    /**
     * Supplies the vid for the inherited snapshot logic by taking the replica's vid from the
     * request.
     */
    @Override
    protected String getVmVid(RunSiteRecoveryActionItemRequest request) {
        return getReplicaVmVid(request);
    }
}
