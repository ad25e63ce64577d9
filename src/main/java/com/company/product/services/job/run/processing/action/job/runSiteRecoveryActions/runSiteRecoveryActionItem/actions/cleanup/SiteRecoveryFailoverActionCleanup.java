/*
 * The main run notes the replica's VID, replication state and power state in the fields below, and
 * the cleanup reads them back, so both must run on the same instance and in that order. The
 * cleanup acts only if the main run noted a replica and the item's run counts as failed. It then
 * writes back the noted replication state when it differs, and powers the replica off only when it
 * was off and is now on.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.cleanup;

import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSiteRecoveryVmStep;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Puts the replica of a failover item back as it was when the item's failover did not get through.
 * The main run, placed before the steps that change the replica, notes the replica's replication
 * state and power state; the cleanup after the item's main run, when a main step failed or was
 * stopped, gives the replica its noted replication state again and powers it off when it was off.
 */
@Component("SiteRecoveryFailoverActionCleanup")
@Scope("prototype")
public class SiteRecoveryFailoverActionCleanup extends AbstractSiteRecoveryVmStep
        implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {

    /**
     * Set only after the replica was found, so null here means there is nothing to restore.
     */
    private volatile String replicaVid;
    private volatile VirtualMachine.REPLICATION_STATE replicationState;
    private volatile VmSummaryProvider.POWER_STATE powerState;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            VirtualMachine replica = getVm(getReplicaVmVid(request));
            if (replica == null) {
                // No replica: nothing is noted, which makes the cleanup a no-op.
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            replicaVid = getReplicaVmVid(request);
            replicationState = replica.getReplicationState();
            powerState = replica.getPowerState();
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t);
        }
    }

    @Override
    public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
        // A successful run, or a main run that noted nothing, leaves the replica alone.
        if (replicaVid == null || !isRunActionFailed(request)) {
            return RunSiteRecoveryActionItemResponse.succeeded();
        }
        try {
            VirtualMachine replica = getVm(replicaVid);
            if (replica == null) {
                // A replica gone from the inventory since the main run is not an error.
                return RunSiteRecoveryActionItemResponse.succeeded();
            }
            // A null noted state is never written back, and the write happens only when the states
            // differ.
            if (replicationState != null && replica.getReplicationState() != replicationState) {
                // The field's value is copied so the write uses the state read at this point.
                VirtualMachine.REPLICATION_STATE state = replicationState;
                gr.write(() -> {
                    VirtualMachine local = gr.reattach(replica);
                    local.setReplicationState(state);
                    gr.save(local);
                });
            }
            // Only OFF then ON triggers a power change: a replica that was on is never powered on
            // here, and other power states are left alone.
            if (powerState == VmSummaryProvider.POWER_STATE.OFF && replica.getPowerState() == VmSummaryProvider.POWER_STATE.ON) {
                hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest()
                        .setVirtualMachine(replica).setPowerState(VmSummaryProvider.POWER_STATE.OFF));
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
