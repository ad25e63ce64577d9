package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import java.util.Set;

/**
 * Base of the lock actions of the job types: each locks what its job object reads (the source
 * item or the recovery point of the source backup) and what it writes (the target backup in its
 * repository, or the target VM), all owned by the job and tagged with the job's lock reason. The
 * locks are kept in {@link #locks} and released by the cleanup after the main run. A lock another
 * job or activity holds fails the job object with a retryable failure and an alarm naming the
 * blocker.
 */
public abstract class AbstractBackupLockResources extends AbstractLockResources {

    /**
     * The job types the action serves.
     */
    protected abstract Set<Job.TYPE> getSupportedJobTypes();

    /**
     * Locks what the job object needs; returns a failed response when a lock is denied (after
     * releasing what it took), null when all is locked.
     */
    protected abstract RunJobObjectActionResponse lockResources(RunJobObjectActionRequest request, Job job, SourceObject sourceObject,
            LockOwner owner) throws Exception;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            Job job = context.getJob();
            assertSupportedJob(job, getSupportedJobTypes());
            // A retry of the job object locks anew.
            cleanupLocks(locks);
            locks = null;
            RunJobObjectActionResponse failed = lockResources(request, job, context.getSourceObject(), LockOwner.create(job));
            if (failed != null) {
                cleanupLocks(locks);
                locks = null;
                return failed;
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            cleanupLocks(locks);
            locks = null;
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Adds granted locks to the ones the action holds.
     */
    protected void keep(LockContainer granted) {
        locks = locks == null ? granted : LockContainer.mergeSuccessfulLocks(locks, granted);
    }

    /**
     * Locks the source item (VM, machine, mailbox...) for processing.
     */
    protected RunJobObjectActionResponse lockSource(Job job, LockOwner owner, Identifiable sourceItem, boolean exclusive,
            LockingConstants.LOCK_REASON reason) throws Exception {
        LockContainer sourceLocks = lockSourceItem(job, owner, sourceItem, exclusive, reason);
        if (!sourceLocks.areAllGranted()) {
            RunJobObjectActionResponse failed = hasFailed(sourceLocks, true, job, sourceItem, sourceItem);
            cleanupLocks(sourceLocks);
            return failed;
        }
        keep(sourceLocks);
        return null;
    }

    /**
     * Locks a VM the job writes to (a replica or the VM a failback returns to) exclusively.
     */
    protected RunJobObjectActionResponse lockTargetItem(Job job, LockOwner owner, Identifiable sourceItem, Identifiable targetItem,
            LockingConstants.LOCK_REASON reason) throws Exception {
        LockContainer targetLocks = lockSourceItem(job, owner, targetItem, true, reason);
        if (!targetLocks.areAllGranted()) {
            RunJobObjectActionResponse failed = hasFailed(targetLocks, false, job, sourceItem, targetItem);
            cleanupLocks(targetLocks);
            return failed;
        }
        keep(targetLocks);
        return null;
    }

    /**
     * Locks the recovery point the job object reads: the selected one, or the latest of the source
     * backup when none is selected. The repository and the backup are locked shared with it.
     */
    protected RunJobObjectActionResponse lockSourceSavepoint(Job job, LockOwner owner, SourceObject sourceObject,
            LockingConstants.LOCK_REASON reason) throws Exception {
        BackupObject sourceBo = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        Savepoint savepoint = resolveSavepoint(sourceObject, sourceBo);
        if (savepoint == null) {
            return RunJobObjectActionResponse.failed()
                    .setReason(Lang.get("services.jobrunner.jo.action.lock.no.savepoint", sourceBo.getName()))
                    .setCanRetry(false);
        }
        LockContainer savepointLocks;
        try {
            savepointLocks = backupService.lockSavepointForProcessing(savepoint, sourceBo, owner, false, true, reason);
        } catch (Exception e) {
            alerter.error(e);
            return RunJobObjectActionResponse.failed(e).setCanRetry(true);
        }
        if (!savepointLocks.areAllGranted()) {
            RunJobObjectActionResponse failed = hasFailed(savepointLocks, true, job, sourceBo, savepoint);
            cleanupLocks(savepointLocks);
            return failed;
        }
        keep(savepointLocks);
        return null;
    }

    /**
     * Locks the target repository and the target backup the job object writes to (the repository
     * a federated repository selected for it).
     */
    protected RunJobObjectActionResponse lockTargetBackup(RunJobObjectActionRequest request, Job job, LockOwner owner, SourceObject sourceObject,
            Identifiable sourceItem, LockingConstants.LOCK_REASON reason) {
        String targetStorageVid = getTargetStorageVid(request.getContext());
        final Identifiable[] lockItem = new Identifiable[1];
        LockContainer targetLocks = retryLockWithStopCheck(() -> {
            try {
                Pair<LockContainer, Identifiable> pair = lockTargetBo(sourceObject, targetStorageVid, owner, reason);
                lockItem[0] = pair.getTwo();
                return pair.getOne();
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }, request);
        if (!targetLocks.areAllGranted()) {
            RunJobObjectActionResponse failed = hasFailed(targetLocks, false, job, sourceItem, lockItem[0]);
            cleanupLocks(targetLocks);
            return failed;
        }
        keep(targetLocks);
        return null;
    }

    private Savepoint resolveSavepoint(SourceObject sourceObject, BackupObject sourceBo) throws Exception {
        if (sourceObject.getSavepointVid() != null) {
            Savepoint selected = InventoryUtils.get(gr, sourceObject.getSavepointVid());
            if (selected != null) {
                return selected;
            }
            alerter.l7warn("services.job.savepoint.purged.using.latest", sourceObject.getSourceVid(), sourceObject.getSavepointVid());
        }
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                BackupObject bo = gr.reattach(sourceBo);
                return (T) bo.getLastSavepoint();
            }
        });
    }
}
