/*
 * In the main run, creates a hypervisor snapshot of the machine a subclass names through getVmVid
 * and records its id in the item context. The cleanup run, called after the main run, reads that
 * id back and decides what happens to the snapshot. The snapshot name joins a fixed prefix with
 * the job execution id, so every machine snapshotted in one run gets the same name. The test
 * cleanup info holds at most one protective snapshot per vid. The context id is cleared once
 * cleanup succeeds, but stays when cleanup throws.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.snapshot;

import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractSiteRecoveryVmStep;
import com.company.product.services.snapshot.SnapshotService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Takes a temporary snapshot of the machine a site recovery item is about to overwrite, so the
 * machine can be put back as it was. After the item's main run the snapshot is handled as the
 * real-time failover preparation does: a failed item reverts the machine to it and removes it; a
 * successful test keeps the first one per machine as the run's protective snapshot (removed by the
 * test cleanup) and removes later ones; a successful switch-over removes it.
 */
public abstract class AbstractCreateProtectiveSnapshot extends AbstractSiteRecoveryVmStep
        implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {

    /**
     * The prefix is joined with the job execution id, so an execution id X yields the snapshot
     * name SiteRecovery-X.
     */
    static final String SNAPSHOT_NAME_PREFIX = "SiteRecovery-";

    @Autowired
    private SnapshotService snapshotService;

    /**
     * The vid of the machine to protect.
     */
    protected abstract String getVmVid(RunSiteRecoveryActionItemRequest request);

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            VirtualMachine vm = getVm(getVmVid(request));
            // No snapshot is taken once the replica is failed over, nor when the machine is not
            // found.
            if (vm == null || request.getActionItemContext().isReplicaFailedOver()) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            DoVmSnapshotActionResponse response = hypervisorDiscoveryService.doVmSnapshotAction(new DoVmSnapshotActionRequest()
                    .setVirtualMachine(vm)
                    .setAction(DoVmSnapshotActionRequest.ACTION.CREATE)
                    .setSnapshotName(SNAPSHOT_NAME_PREFIX + request.getJobRunContext().getJobExecutionId()));
            // A missing response or missing id counts as a retryable failure, because the cleanup
            // would then have nothing to revert to.
            if (response == null || response.getSnapshotId() == null) {
                return RunSiteRecoveryActionItemResponse.failed("No snapshot of " + vm.getName() + " was created.").setCanRetry(true);
            }
            // The id is stored in the item context so that runCleanupAfterMainRun can find it.
            request.getActionItemContext().setTemporarySnapshotId(response.getSnapshotId());
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
        RunSiteRecoveryActionItemContext itemContext = request.getActionItemContext();
        String snapshotId = itemContext.getTemporarySnapshotId();
        String vid = getVmVid(request);
        VirtualMachine vm = getVm(vid);
        // There is nothing to do when the main run took no snapshot or the machine can no longer
        // be found, and this path never fails.
        if (snapshotId == null || vm == null) {
            return RunSiteRecoveryActionItemResponse.succeeded();
        }
        try {
            if (isRunActionFailed(request)) {
                // The revert must come before the destroy, because destroying first would leave
                // nothing to revert to.
                snapshotService.revertToSnapshot(vm, snapshotId);
                snapshotService.destroySnapshot(vm, snapshotId);
            } else if (request.isTestMode()) {
                // A protective snapshot is already recorded for this vid in the test cleanup info,
                // so this newer one is destroyed.
                if (getTestCleanupInfo(request).getProtectiveSnapshot(vid) != null) {
                    snapshotService.destroySnapshot(vm, snapshotId);
                } else {
                    // This is the first snapshot for this vid in the test, so it is kept and
                    // handed to the test cleanup info instead of being destroyed.
                    getTestCleanupInfo(request).accountProtectiveSnapshot(vid, snapshotId);
                }
            } else {
                snapshotService.destroySnapshot(vm, snapshotId);
            }
            // The id is cleared only when the handling above succeeded; if it throws, the id stays
            // in the context.
            itemContext.setTemporarySnapshotId(null);
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
