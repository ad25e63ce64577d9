package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.check;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A replica that was already failed over is not failed over again: the check answers skipped with
 * its reason and marks the item, whose later steps then leave the replica and the source VM as they
 * are; a test failover leaves the replica's state alone and always goes on.
 */
@Component("SiteRecoveryFailoverCheckStatus")
@Scope("prototype")
public class SiteRecoveryFailoverCheckStatus extends AbstractCheckReplicationStatus {

    @Override
    protected RunSiteRecoveryActionItemResponse check(RunSiteRecoveryActionItemRequest request, VirtualMachine replica,
            VirtualMachine.REPLICATION_STATE state) {
        if (!request.isTestMode() && state == VirtualMachine.REPLICATION_STATE.FAILOVER) {
            request.getActionItemContext().setReplicaFailedOver(true);
            return RunSiteRecoveryActionItemResponse.skipped("The replica " + replica.getName() + " is already failed over.");
        }
        return null;
    }
}
