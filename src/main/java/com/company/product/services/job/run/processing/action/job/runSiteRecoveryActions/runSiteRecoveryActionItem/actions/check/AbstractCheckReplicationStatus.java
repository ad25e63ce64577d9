package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.check;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSiteRecoveryVmStep;

/**
 * Checks the replication state of an item's replica before the item switches over or back, and
 * keeps the power states of the source VM and the replica on the item for the power steps.
 */
public abstract class AbstractCheckReplicationStatus extends AbstractSiteRecoveryVmStep implements SupportsMainSiteRecoveryActionItemRun {

    /**
     * The item's answer for the replica in the given state: null to go on.
     */
    protected abstract RunSiteRecoveryActionItemResponse check(RunSiteRecoveryActionItemRequest request, VirtualMachine replica,
            VirtualMachine.REPLICATION_STATE state);

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            String name = request.getSiteRecoveryObject().getName();
            VirtualMachine replica = getVm(getReplicaVmVid(request));
            if (replica == null) {
                return RunSiteRecoveryActionItemResponse.failed("No replica of " + name + " is in the inventory.");
            }
            VirtualMachine source = getVm(getSourceVmVid(request));
            RunSiteRecoveryActionItemContext itemContext = request.getActionItemContext();
            itemContext.setReplicaVmPowerState(replica.getPowerState());
            if (source != null) {
                itemContext.setSourceVmPowerState(source.getPowerState());
            }
            RunSiteRecoveryActionItemResponse answer = check(request, replica, replica.getReplicationState());
            return answer != null ? answer : RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t);
        }
    }
}
