/*
 * Validates the pair, picks which job stays, and either parks the request or applies it at once.
 * Applying takes exclusive locks on both jobs and adds the new sources to the kept job inside one
 * write. It then releases the merged job's lock and removes that job through RemoveJobOperation.
 * Each outcome raises its own event (pending, succeeded or failed), all built from one descriptor
 * of the kept job's type.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.JobSlotService;
import com.company.product.services.job.management.core.call.MergeJobRequest;
import com.company.product.services.job.management.core.events.JobMergeFailedEvent;
import com.company.product.services.job.management.core.events.JobMergePendingEvent;
import com.company.product.services.job.management.core.events.JobMergeSucceededEvent;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.utils.DatetimeUtils;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Merges two jobs of one type: the job that stays (the target when the merge applies to it,
 * otherwise the source) gets an object for every source of the other job it does not protect yet,
 * and the other job is removed (its backups stay). While one of the jobs runs the merge is parked
 * in the job's merge slot (a pending event tells so) and applied after the run.
 */
@Component
public class MergeJobOperation extends AbstractJobManagementOperation {

    /**
     * Holds the parked merge. The request goes in with fromSlot set, so when it is run again the
     * running check is skipped.
     */
    @Autowired
    private JobSlotService jobSlotService;

    @Autowired
    private JobExecutionService jobExecutionService;

    @Autowired
    private RemoveJobOperation removeJobOperation;

    @Autowired
    private EventRenderingService eventRenderingService;

    /**
     * @return true when the jobs were merged, false when the merge was parked
     */
    public boolean run(MergeJobRequest request) throws JobServiceException {
        // Both ids must name existing jobs; a missing one ends the call before any lock or event.
        Job source = gr.get(Job.class, request.getSourceJobId());
        Job target = gr.get(Job.class, request.getTargetJobId());
        if (source == null || target == null) {
            throw new JobServiceException(Lang.get("common.no.item"));
        }
        // A job cannot be merged with itself, and both jobs must share job type and hypervisor
        // type.
        if (source.getId().equals(target.getId()) || source.getType() != target.getType() || source.getHvType() != target.getHvType()) {
            throw new JobServiceException("only two jobs of one type can be merged");
        }
        boolean applyToTarget = request.isApplyToTargetJob();
        // With source 5 and target 7, applyToTarget true keeps 7, adds 5's new sources to it and
        // removes 5; false does the reverse.
        Job kept = applyToTarget ? target : source;
        Job merged = applyToTarget ? source : target;
        // Every event below (pending, succeeded or failed) carries this descriptor, so it is built
        // before the branch.
        JobTypeDescriptor descriptor = eventRenderingService.describe(
                JobUtils.toEventActivity(kept.getType(), kept.getTargetStorageType()), kept.getHvType());

        // A request replayed from the slot is applied even if a job still runs, so a merge is
        // parked at most once.
        if (!request.isFromSlot() && (jobExecutionService.isRunningNow(source) || jobExecutionService.isRunningNow(target))) {
            jobSlotService.parkMerge(request.setFromSlot(true));
            alerter.eventInfo(EventConstants.SOURCE.JOB, new JobMergePendingEvent(source, target, applyToTarget, descriptor));
            return false;
        }

        long started = System.currentTimeMillis();
        LockResult keptLock = null;
        LockResult mergedLock = null;
        try {
            // The kept job is locked before the merged one; a lock that assertLocked rejects sends
            // the merge to the failed path below.
            keptLock = lockService.lock(LockRequest.exclusive(kept, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.MERGE_JOB));
            LockUtils.assertLocked(keptLock);
            mergedLock = lockService.lock(LockRequest.exclusive(merged, DEFAULT_LOCK_OWNER, true, LockingConstants.LOCK_REASON.MERGE_JOB));
            LockUtils.assertLocked(mergedLock);

            gr.write(() -> {
                Job keptJob = gr.reattach(kept);
                Job mergedJob = gr.reattach(merged);
                Set<String> protectedSources = new HashSet<>();
                for (JobObject jo : keptJob.getObjects()) {
                    protectedSources.add(jo.getSourceVid());
                }
                // New objects are numbered after the kept ones: with 3 kept objects, the first
                // added one gets position 3 and the next gets 4.
                int position = keptJob.getObjects().size();
                for (JobObject jo : mergedJob.getObjects()) {
                    // add returns false for a source the kept job already has, and for a source
                    // repeated in the merged job, so each source is added once.
                    if (!protectedSources.add(jo.getSourceVid())) {
                        continue;
                    }
                    JobObject joined = new JobObject().setSourceVid(jo.getSourceVid()).setJob(keptJob);
                    joined.setFlag(SourceObject.FORCE_INITIAL_RUN_IF_NO_TARGET, true);
                    joined.setTargetName(jo.getTargetName())
                            .setTargetStorageVid(jo.getTargetStorageVid())
                            .setTargetLuVid(jo.getTargetLuVid())
                            .setTargetVmFolderVid(jo.getTargetVmFolderVid())
                            .setPosition(position++);
                    // As in SaveJobOperation, a new object's targets become current at once.
                    joined.applyEditChanges();
                    keptJob.getObjects().add(joined);
                }
                keptJob.setUpdated(DatetimeUtils.getCurrentDatetime());
                gr.save(keptJob);
            });
            // the removal takes its own lock on the merged job
            lockService.unlock(mergedLock);
            // Cleared so the finally block does not release the merged lock a second time.
            mergedLock = null;
            // A removal result other than OK counts as a failed merge.
            if (removeJobOperation.run(merged, true) != com.company.product.services.job.management.core.JobService.REMOVE_JOB_RESULT.OK) {
                throw new JobServiceException(Lang.get("services.job.cannot.remove"));
            }

            alerter.eventInfo(EventConstants.SOURCE.JOB, new JobMergeSucceededEvent(source, target, applyToTarget, descriptor));
            return true;
        } catch (Throwable t) {
            alerter.error(t);
            // Whole seconds since the start: 2500 ms gives 2.
            int seconds = (int) ((System.currentTimeMillis() - started) / 1000);
            alerter.eventError(EventConstants.SOURCE.JOB, new JobMergeFailedEvent(source, target, applyToTarget, seconds, descriptor));
            // A JobServiceException is rethrown as it is; anything else is wrapped in one.
            throw t instanceof JobServiceException e ? e : new JobServiceException(t);
        } finally {
            // Locks are released in the reverse of the order they were taken.
            lockService.unlock(mergedLock);
            lockService.unlock(keptLock);
        }
    }
}
