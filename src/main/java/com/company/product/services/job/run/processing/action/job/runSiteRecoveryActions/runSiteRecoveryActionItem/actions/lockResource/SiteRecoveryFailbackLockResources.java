package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource.AbstractReplicaLockResources;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks the failed-over replica a failback copies from (shared unless the expert setting asks for exclusive locks) and the original VM it writes back to (exclusively).
 */
@Component("SiteRecoveryFailbackLockResources")
@Scope("prototype")
public class SiteRecoveryFailbackLockResources extends AbstractReplicaLockResources {

    @Override
    protected boolean isReplicaExclusive(RunSiteRecoveryActionItemRequest request) {
        return getLockSourceExclusively();
    }

    @Override
    protected boolean isSourceExclusive(RunSiteRecoveryActionItemRequest request) {
        return true;
    }
}
