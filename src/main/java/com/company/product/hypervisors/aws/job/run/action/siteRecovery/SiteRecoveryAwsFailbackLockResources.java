package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource.AbstractReplicaLockResources;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks the failed-over AWS replica a failback copies from (shared unless the expert setting asks for exclusive locks) and the original instance it writes back to (exclusively).
 */
@Component("SiteRecoveryAwsFailbackLockResources")
@Scope("prototype")
public class SiteRecoveryAwsFailbackLockResources extends AbstractReplicaLockResources {

    @Override
    protected boolean isReplicaExclusive(RunSiteRecoveryActionItemRequest request) {
        return getLockSourceExclusively();
    }

    @Override
    protected boolean isSourceExclusive(RunSiteRecoveryActionItemRequest request) {
        return true;
    }
}
