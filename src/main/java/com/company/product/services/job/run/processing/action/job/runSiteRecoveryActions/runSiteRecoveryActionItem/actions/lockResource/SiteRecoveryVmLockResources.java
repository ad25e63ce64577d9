package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource.AbstractReplicaLockResources;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks the replica a failover powers on (exclusively) and its source VM, exclusively unless the failover is a test, since a failover powers the source off.
 */
@Component("SiteRecoveryVmLockResources")
@Scope("prototype")
public class SiteRecoveryVmLockResources extends AbstractReplicaLockResources {

    @Override
    protected boolean isReplicaExclusive(RunSiteRecoveryActionItemRequest request) {
        return true;
    }

    @Override
    protected boolean isSourceExclusive(RunSiteRecoveryActionItemRequest request) {
        return !request.isTestMode();
    }
}
