/*
 * Writes one fixed replication state onto an item's replica during the item's main run, with
 * subclasses supplying only the state. run returns early in test mode, looks the replica up by
 * vid, and fails if it is missing. Otherwise it reattaches the replica and saves it inside one
 * write block.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.state;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSiteRecoveryVmStep;

/**
 * Records the replication state of an item's replica once the item switched over or back; the
 * state tells later failovers, failbacks and the replication job what the replica is. A test
 * leaves the state as it is.
 */
public abstract class AbstractSetReplicationState extends AbstractSiteRecoveryVmStep implements SupportsMainSiteRecoveryActionItemRun {

    /**
     * Read only after the test-mode check, so a test run never asks for it.
     */
    protected abstract VirtualMachine.REPLICATION_STATE getState();

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            // Later failovers and failbacks read this state, so a test must not change it.
            if (request.isTestMode()) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            VirtualMachine replica = getVm(getReplicaVmVid(request));
            // A missing replica fails without the retry flag, unlike thrown errors below.
            if (replica == null) {
                return RunSiteRecoveryActionItemResponse.failed("No replica of " + request.getSiteRecoveryObject().getName() + " is in the inventory.");
            }
            VirtualMachine.REPLICATION_STATE state = getState();
            gr.write(() -> {
                // The replica was fetched outside the write block, so it is reattached here before
                // it is changed and saved within the block.
                VirtualMachine local = gr.reattach(replica);
                local.setReplicationState(state);
                gr.save(local);
            });
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Every thrown error, from the lookup or from the save, becomes a failure marked
            // retryable.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
