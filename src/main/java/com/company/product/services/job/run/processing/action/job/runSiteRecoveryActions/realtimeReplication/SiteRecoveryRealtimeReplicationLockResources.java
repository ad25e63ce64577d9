/*
 * Acquires the locks that a site recovery action needs before it works on a replicated VM. If the
 * real-time replication job is running for the source VM, it takes one exclusive lock on a
 * failover identifier built from the replica vid. Otherwise it locks the replica VM first and then
 * the source VM, and releases the replica locks if the source can't be locked. Granted locks are
 * stored in the inherited locks field. On any throwable both containers are cleaned up and the
 * failed response is marked retryable.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.realtimeReplication;

import com.company.product.constants.CommonConstants;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource.AbstractLockResources;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.CollectionUtils;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryRealtimeReplicationLockResources")
@Scope("prototype")
public class SiteRecoveryRealtimeReplicationLockResources extends AbstractLockResources {
    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        LockContainer sourceLocks = null;
        LockContainer targetLocks = null;

        try {
            RunSiteRecoveryActionItemContext actionItemContext = request.getActionItemContext();
            JobObject jobObject = actionItemContext.getReplicationJobObject();

            boolean isRtrJobRunning = false;

            // A failure to read the running state is only logged. The job then counts as not
            // running, and the VM lock path is taken.
            try {
                Job rtrJob = gr.reattach(jobObject.getJob());
                isRtrJobRunning = jobExecutionService.isRunningNow(rtrJob, CollectionUtils.arl(jobObject.getSourceVid()));
            } catch (Exception e) {
                alerter.error(e);
            }

            Job job = request.getJobRunContext().getJob();

            // The lock owner is the site recovery job from the run context, not the replication
            // job.
            LockOwner lockOwner = LockOwner.create(job);

            CommonConstants.HvType hvType = request.getSiteRecoveryActionWithDetails().getHvType();

            // The same exclusivity setting from the base class applies to both the replica and the
            // source locks.
            boolean lockSourceExclusively = getLockSourceExclusively();

            VirtualMachine sourceItem = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
            VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getTargetVid());

            if (isRtrJobRunning) {
                String lockIdentifier = RealtimeReplicationUtils.getFailoverReplicaLockIdentifier(jobObject.getTargetVid());
                LockRequest lockRequest = LockRequest.exclusive(lockIdentifier, lockOwner, null, null, LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION);
                LockResult lockResult = lockService.lock(lockRequest);

                // The single lock result is wrapped together with its first blocking lock info,
                // which hasFailed receives with the container.
                targetLocks = new LockContainer(CollectionUtils.arl(lockResult), lockResult.getFirstBlockingLockInfo());

                locks = targetLocks;

                if (targetLocks.notGranted()) {
                    return hasFailed(targetLocks, false, job, sourceItem, replicaVm);
                }

                return RunSiteRecoveryActionItemResponse.succeeded();
            }

            // The replica is locked first, through the same lockSourceVm call that later locks the
            // source.
            targetLocks = lockSourceVm(
                    job,
                    lockOwner,
                    replicaVm,
                    lockSourceExclusively,
                    LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION,
                    hvType
            );

            if (!targetLocks.areAllGranted()) {
                return hasFailed(targetLocks, false, job, sourceItem, replicaVm);
            }

            locks = targetLocks;

            sourceLocks =
                    lockSourceVm(
                            job,
                            lockOwner,
                            sourceItem,
                            lockSourceExclusively,
                            LockingConstants.LOCK_REASON.SITE_RECOVERY_ACTION,
                            hvType
                    );

            if (!sourceLocks.areAllGranted()) {
                // Releases the replica locks already granted, so that a failed attempt holds no
                // partial set.
                lockService.unlock(targetLocks);
                return hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            }

            // On success, locks holds the merged set of source and replica locks.
            locks = LockContainer.mergeSuccessfulLocks(sourceLocks, targetLocks);

            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(sourceLocks, targetLocks);
            // Lock failures caused by exceptions are marked retryable. Both containers are passed
            // to cleanupLocks, and either one may still be null.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }
}
