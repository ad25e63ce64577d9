/*
 * Lets a failback go on only for a replica whose replication state is FAILOVER.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.check;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Only a failed-over replica can be failed back: a replica in any other state fails the item.
 */
@Component("SiteRecoveryFailbackCheckStatus")
@Scope("prototype")
public class SiteRecoveryFailbackCheckStatus extends AbstractCheckReplicationStatus {

    @Override
    protected RunSiteRecoveryActionItemResponse check(RunSiteRecoveryActionItemRequest request, VirtualMachine replica,
            VirtualMachine.REPLICATION_STATE state) {
        // Any other state, null included, fails the item with no retry flag; the base class has
        // already noted the power states by then.
        if (state != VirtualMachine.REPLICATION_STATE.FAILOVER) {
            return RunSiteRecoveryActionItemResponse.failed("The replica " + replica.getName() + " is not failed over, so it cannot be failed back.");
        }
        // Null tells the base class run to answer succeeded.
        return null;
    }
}
