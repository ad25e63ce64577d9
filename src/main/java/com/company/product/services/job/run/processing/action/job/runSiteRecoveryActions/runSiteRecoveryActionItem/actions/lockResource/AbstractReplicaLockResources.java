package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

/**
 * Locks the two machines of a failover or failback item for the site recovery job: first the
 * replica, then the protected source VM (from the item's replication job object, else the item's
 * own source and target). When the second lock is denied the first is released, so no partial set
 * is held. The cleanup of the base releases both.
 */
public abstract class AbstractReplicaLockResources extends AbstractLockResources {

    /**
     * Whether the replica is locked exclusively (it is written or powered on by the item).
     */
    protected abstract boolean isReplicaExclusive(RunSiteRecoveryActionItemRequest request);

    /**
     * Whether the protected source VM is locked exclusively.
     */
    protected abstract boolean isSourceExclusive(RunSiteRecoveryActionItemRequest request);

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        LockContainer replicaLocks = null;
        LockContainer sourceLocks = null;
        try {
            JobObject jobObject = request.getActionItemContext().getReplicationJobObject();
            SourceObject object = request.getSiteRecoveryObject();
            String sourceVid = jobObject != null ? jobObject.getSourceVid() : object.getSourceVid();
            String replicaVid = jobObject != null ? jobObject.getTargetVid() : object.getTargetVid();
            Identifiable sourceItem = sourceVid == null ? null : (Identifiable) InventoryUtils.get(gr, sourceVid);
            Identifiable replicaItem = replicaVid == null ? null : (Identifiable) InventoryUtils.get(gr, replicaVid);

            Job job = request.getJobRunContext().getJob();
            LockOwner lockOwner = LockOwner.create(job);
            CommonConstants.HvType hvType = request.getSiteRecoveryActionWithDetails().getHvType();

            if (replicaItem != null) {
                replicaLocks = lockSourceVm(job, lockOwner, replicaItem, isReplicaExclusive(request),
                        LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION, hvType);
                if (!replicaLocks.areAllGranted()) {
                    return hasFailed(replicaLocks, false, job, sourceItem != null ? sourceItem : replicaItem, replicaItem);
                }
                locks = replicaLocks;
            }
            if (sourceItem != null) {
                sourceLocks = lockSourceVm(job, lockOwner, sourceItem, isSourceExclusive(request),
                        LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION, hvType);
                if (!sourceLocks.areAllGranted()) {
                    cleanupLocks(replicaLocks);
                    locks = null;
                    return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
                }
                locks = replicaLocks == null ? sourceLocks : LockContainer.mergeSuccessfulLocks(sourceLocks, replicaLocks);
            }
            if (replicaItem == null && sourceItem == null) {
                return RunSiteRecoveryActionItemResponse.failed("Neither the replica nor the source of " + object.getName() + " is in the inventory.");
            }
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(sourceLocks, replicaLocks);
            locks = null;
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
