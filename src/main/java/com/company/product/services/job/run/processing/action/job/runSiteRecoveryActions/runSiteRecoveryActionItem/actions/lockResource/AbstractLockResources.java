/*
 * Holds helpers shared by item steps that lock VMs. They read whether source VMs are locked
 * exclusively, ask the discovery service for a thread-bound processing lock, turn a denied lock
 * into an alarm and a retryable failure, and release held locks. The cleanup unlocks whatever the
 * locks field holds and then clears it, so the instance that filled it must also run the cleanup.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.lockResource;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError330;
import com.company.product.services.job.run.processing.action.jobObject.events.VmIsProcessedByOtherJobsAlarm;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Base of the site recovery item steps that lock the source and replica VMs of an item. The locks
 * taken are kept in {@code locks} and released by the cleanup after the item's main run.
 */
public abstract class AbstractLockResources extends AbstractActionItemRunAction
        implements SupportsMainSiteRecoveryActionItemRun, SupportsCleanupSiteRecoveryActionItemRun {

    @Autowired
    protected LockService lockService;

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    protected JobExecutionService jobExecutionService;

    @Autowired
    protected EventRenderingService eventRenderingService;

    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;

    /**
     * Null when nothing is held; cleared only after a successful unlock, so a failed unlock leaves
     * it set for a retried cleanup.
     */
    protected LockContainer locks;

    /**
     * Whether source VMs are locked exclusively, as the expert setting says (shared by default).
     */
    protected boolean getLockSourceExclusively() {
        try {
            // Boolean.TRUE.equals turns a null setting value into false.
            return Boolean.TRUE.equals(settingsService.getBooleanValue("system.job.run.lock.source.vm", false));
        } catch (Throwable t) {
            alerter.error(t);
            return false;
        }
    }

    /**
     * Locks a VM for processing, bound to the calling thread.
     */
    protected LockContainer lockSourceVm(Job job, LockOwner owner, Identifiable vm, boolean exclusive, LockingConstants.LOCK_REASON lockReason,
            CommonConstants.HvType hvType) throws HypervisorDiscoveryServiceException {
        LockSourceItemForProcessingRequest request = new LockSourceItemForProcessingRequest()
                .setBindToThread(true)
                .setLockOwner(owner)
                .setSourceObject(vm)
                .setExclusive(exclusive)
                .setLockReason(lockReason);
        // Returns the discovery service's container as is, without inspecting it.
        return hypervisorDiscoveryService.lockSourceItemForProcessing(request);
    }

    /**
     * Raises the alarm that matches the blocker of a denied lock and returns a retryable failure.
     */
    protected RunSiteRecoveryActionItemResponse hasFailed(LockContainer failedLocks, boolean isSource, Job job, Identifiable sourceItem,
            Identifiable lockItem) {
        // Only the first blocking lock is looked at; without it or its owner, the message names no
        // owner.
        BlockingLockInfo blockingLockInfo = failedLocks.getFirstBlockingLockInfo();
        boolean hasNoBlockingOwner = blockingLockInfo == null || blockingLockInfo.getLockOwner() == null;
        // Key by case: source with no owner gives reason1, source with an owner reason2, replica
        // with no owner reason3, and replica with an owner reason4.
        String key = hasNoBlockingOwner
                ? (isSource ? "services.jobrunner.jo.action.lock.reason1" : "services.jobrunner.jo.action.lock.reason3")
                : (isSource ? "services.jobrunner.jo.action.lock.reason2" : "services.jobrunner.jo.action.lock.reason4");
        String sourceVid = InventoryTypeService.toVid(sourceItem);
        // The other-jobs alarm is raised only for a source VM whose blocker's owner VID is a job;
        // replica locks and non-job owners get EventError330 with the short blocking activity.
        if (isSource && !hasNoBlockingOwner && InventoryUtils.is(ResourceConstants.TYPE.JOB, blockingLockInfo.getLockOwner().getOwnerVid())) {
            // The cast relies on the JOB type check just above.
            Job blockingJob = (Job) InventoryUtils.getExisting(gr, blockingLockInfo.getLockOwner().getOwnerVid());
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new VmIsProcessedByOtherJobsAlarm(job, blockingJob.getName(), sourceItem,
                    eventRenderingService.describe(EventConstants.ACTIVITY.SITE_RECOVERY, job.getHvType(), sourceVid)));
        } else {
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError330(job, sourceItem, lockItem,
                    LockUtils.getShortBlockingActivity(failedLocks), eventRenderingService.describe(EventConstants.ACTIVITY.SITE_RECOVERY, job.getHvType(), sourceVid)));
        }
        // The owner name fills the message only when a blocking owner is known; every denied lock
        // is marked retryable.
        return RunSiteRecoveryActionItemResponse.failed(Lang.get(key, hasNoBlockingOwner ? null : blockingLockInfo.getLockOwner().getName()))
                .setCanRetry(true);
    }

    /**
     * Releases the locks the main run took.
     */
    @Override
    public RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request) {
        try {
            // Passing a single null container is fine: it arrives as a one-element array whose
            // null entry cleanupLocks skips.
            cleanupLocks(locks);
            // Cleared after unlocking so a second cleanup does not unlock the same container
            // again.
            locks = null;
            return RunSiteRecoveryActionItemResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Retryable because the locks are still held in the field.
            return RunSiteRecoveryActionItemResponse.failed(t).setCanRetry(true);
        }
    }

    protected void cleanupLocks(LockContainer... containers) {
        // Unlocks in the order given; an exception from one unlock stops the loop and leaves the
        // later containers locked.
        for (LockContainer container : containers) {
            if (container != null) {
                lockService.unlock(container);
            }
        }
    }
}
