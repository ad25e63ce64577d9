package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError330;
import com.company.product.services.job.run.processing.action.jobObject.events.ReplicationWasStoppedAlarm;
import com.company.product.services.job.run.processing.action.jobObject.events.VmIsProcessedByOtherJobsAlarm;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base class for job object actions that lock source and target resources.
 */
public abstract class AbstractLockResources extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun {
    @Autowired
    protected LockService lockService;

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    protected BackupService backupService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected JobExecutionService jobExecutionService;

    /**
     * The Locks.
     */
    protected LockContainer locks;

    /**
     * With a 10-second wait, 180 retries allow up to 30 minutes of sleeping in
     * retryLockWithStopCheck.
     */
    private static final int MAX_RETRIES = 180; // 180 retries
    private static final int WAIT_TIME_MS = 10000; // 10 seconds

    /**
     * Has failed run job object action response.
     *
     * @return the run job object action response
     */
    protected RunJobObjectActionResponse hasFailed(LockContainer failedLocks, boolean isSource, Job job, Identifiable sourceItem,
                                                   Identifiable lockItem) {
        // Builds the failed, retryable response for a denied lock and raises the alarm that
        // matches the blocker.
        BlockingLockInfo blockingLockInfo = failedLocks.getFirstBlockingLockInfo();
        boolean hasNoBlockingOwner = blockingLockInfo == null || blockingLockInfo.getLockOwner() == null;
        // reason1 is for a source with no known blocking owner, reason2 for a source with one;
        // reason3 and reason4 are the same pair for the target.
        String key = hasNoBlockingOwner ? (isSource ?
                "services.jobrunner.jo.action.lock.reason1" : "services.jobrunner.jo.action.lock.reason3")
                : (isSource
                ? "services.jobrunner.jo.action.lock.reason2" : "services.jobrunner.jo.action.lock.reason4");
        // Specific logic for source VM
        if (isSource && blockingLockInfo != null && blockingLockInfo.getLockOwner() != null
                && InventoryUtils.is(ResourceConstants.TYPE.JOB, blockingLockInfo.getLockOwner().getOwnerVid())) {
            // This cast holds because the owner vid was just checked to be of type JOB.
            Job blockingJob = (Job) InventoryUtils.getExisting(gr, blockingLockInfo.getLockOwner().getOwnerVid());
            alarm(new VmIsProcessedByOtherJobsAlarm(job, blockingJob.getName(), sourceItem,
                    describe(job, InventoryTypeService.toVid(sourceItem))));
        } else {
            // Covers target locks and any blocker that is not a job.
            alarm(new EventError330(job, sourceItem, lockItem,
                    LockUtils.getShortBlockingActivity(failedLocks), describe(job, InventoryTypeService.toVid(sourceItem))));
        }
        // When there is no owner, null is passed as the message argument.
        return RunJobObjectActionResponse.failed()
                .setCanRetry(true)
                .setReason(Lang.get(key, new Object[]{hasNoBlockingOwner ? null : blockingLockInfo.getLockOwner().getName()}));
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            // Unlocks only the container stored in locks; a null one is skipped.
            cleanupLocks(locks);
            // Cleared only after a successful unlock, so a retry after a failure unlocks the same
            // locks again, and a repeat call unlocks nothing.
            locks = null;
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Cleanup locks.
     *
     * @param locks the locks
     */
    protected void cleanupLocks(LockContainer... locks) {
        // Accepts any number of containers; null entries are skipped, so callers can pass locks
        // that were never taken.
        for (LockContainer lock : locks) {
            if (lock != null) {
                lockService.unlock(lock);
            }
        }
    }

    /**
     * Performs lock of source item.
     *
     * @param job            the job
     * @param owner          the owner
     * @param sourceItem     the source item
     * @param exclusive      whether the lock is exclusive
     * @param lockReason     the lock reason
     * @return the vi lock
     */
    protected LockContainer lockSourceItem(Job job, LockOwner owner, Identifiable sourceItem, boolean exclusive,
                                           LockingConstants.LOCK_REASON lockReason) throws HypervisorDiscoveryServiceException {
        // lock VM on the source to process
        LockSourceItemForProcessingRequest request = new LockSourceItemForProcessingRequest()
                .setBindToThread(true) // attach it right away
                .setLockOwner(owner)
                .setSourceObject(sourceItem) // lock this object
                .setExclusive(exclusive)
                .setLockReason(lockReason);
        // The lock is bound to the calling thread at creation.
        return hypervisorDiscoveryService.lockSourceItemForProcessing(request);
    }

    /**
     * Locks the replica VM for the given failover Job.
     * If the Replica is already locked for a replication Job run, the Job is stopped and the Replica is again locked
     * for a failover Job run.
     *
     * @param job       the failover Job
     * @param owner     the lock owner
     * @param replicaVm the Replica VM
     * @return the lock container
     * @throws Exception the exception
     */
    protected LockContainer lockReplicaForRecoveryVm(Job job, LockOwner owner, VirtualMachine replicaVm) throws Exception {
        LockSourceItemForProcessingRequest request = new LockSourceItemForProcessingRequest()
                .setBindToThread(true) // attach it right away
                .setLockOwner(owner)
                .setSourceObject(replicaVm) // lock this object
                .setExclusive(true)
                .setLockReason(LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN);
        LockContainer replicaLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(request);
        // An ungranted result that is not blocked by a replication job run is returned as is, and
        // the caller must handle it.
        if (!replicaLocks.areAllGranted()) {
            BlockingLockInfo blockingLockInfo = replicaLocks.getFirstBlockingLockInfo();
            // Check if the Replica is already locked by a replication Job run
            if (blockingLockInfo != null && blockingLockInfo.getLockOwner() != null
                    && InventoryUtils.is(ResourceConstants.TYPE.JOB, blockingLockInfo.getLockOwner().getOwnerVid())
                    && LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN.equals(blockingLockInfo.getLockReason())) {
                // The replication job is loaded by the owner's id, after the owner vid was checked
                // to be a job.
                Job replicationJob = gr.get(Job.class, blockingLockInfo.getLockOwner().getId());
                String sourceVid;
                // Real-time replica failover needs a different lookup to find the source vid from
                // the replica vid.
                if (job.getType() == Job.TYPE.REAL_TIME_REPLICA_FAILOVER) {
                    sourceVid = jobService.getRealtimeReplicationSourceVidFromTargetVid(InventoryTypeService.toVid(replicaVm));
                } else {
                    sourceVid = jobService.getReplicationSourceVidFromTargetVid(InventoryTypeService.toVid(replicaVm));
                }
                Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceVid);
                // The notification is sent before the stop, so it is raised even if stopping or
                // relocking fails.
                notification(new ReplicationWasStoppedAlarm(replicationJob, job, sourceItem, replicaVm, describe(job)));
                // The same request is reused for every relock attempt, so owner, exclusivity and
                // reason stay identical.
                lockService.unlock(replicaLocks);
                replicaLocks = stopReplicationAndLockReplica(replicationJob, sourceVid, request);
            }
        }
        return replicaLocks;
    }

    /**
     * Stops the replication job and Locks the Replica VM for a failover Job run
     *
     * @param replicationJob  the replication Job run to be stopped
     * @param sourceVid       the source VM vid
     * @param replicaLockRequest the lock source item for processing request for the Replica, reused for retry
     * @return the lock container
     * @throws Exception the exception
     */
    private LockContainer stopReplicationAndLockReplica(Job replicationJob, String sourceVid, LockSourceItemForProcessingRequest replicaLockRequest) throws Exception {
        // Stops only the run for this one source vid, not the whole replication job.
        jobExecutionService.stopJob(replicationJob, JobRunTask.STOP_TYPE.SPECIFIC, new String[]{sourceVid},
                JobRunTask.STOP_REASON.SITE_RECOVERY_FAILOVER_ACTION,
                Lang.toKey("services.jobrunner.jo.action.lock.stop.reason2"));

        // Wait until the replica is available, but limit this to 10 minutes
        long waited = 0;
        LockContainer replicaLocks = null;
        // The first attempt comes only after a 5-second sleep. The loop continues while waited is
        // at most 600000 ms, so up to 121 attempts and about 605 seconds of sleep. The last
        // container is returned even if not granted.
        do {
            Thread.sleep(5000);
            waited += 5000;
            if (replicaLocks != null) {
                lockService.unlock(replicaLocks);
            }
            replicaLocks = hypervisorDiscoveryService.lockSourceItemForProcessing(replicaLockRequest);
        } while (!replicaLocks.areAllGranted() && waited <= 1000 * 60 * 10);

        return replicaLocks;
    }

    /**
     * First lock target repository, then derive the target item and lock it
     *
     * @param sourceObject     from which the target forms
     * @param targetStorageVid the target storage
     * @param owner            the lock owner
     * @param lockReason       the lock reason
     * @return the lock container
     * @throws BackupServiceException in case of errors
     */
    protected Pair<LockContainer, Identifiable> lockTargetBo(SourceObject sourceObject, String targetStorageVid, LockOwner owner,
                                                             LockingConstants.LOCK_REASON lockReason) throws BackupServiceException {
        LockContainer finalLocks = null;
        Identifiable lockItem = null;
        try {
            // The repository is locked before the target object. Any early return hands back the
            // denied container together with the item that blocked.
            BackupRepository targetStorage = (BackupRepository) InventoryUtils.getExisting(gr, targetStorageVid);
            // Lock the backup repository
            LockContainer targetStorageLock = backupService.lockBackupRepositoryForProcessing(targetStorage, owner, false, true, lockReason);
            // On denial, the repository container is returned with the repository as the item.
            if (!targetStorageLock.areAllGranted()) {
                return new ImmutablePair<>(targetStorageLock, targetStorage);
            }
            finalLocks = targetStorageLock;
            lockItem = targetStorage;
            // Lock the last target BO if target vid assigned before
            if (sourceObject.getTargetVid() == null) {
                return new ImmutablePair<>(finalLocks, lockItem);
            }
            BackupObject targetItem = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
            LockContainer targetSpLocks;
            // For SaaS repositories, every savepoint of the target object is locked; otherwise
            // only the last savepoint is locked.
            if (BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY.equals(targetStorage.getDataStorageType())) {
                // The savepoint list is read inside the closure from the reattached object, not
                // from the detached targetItem.
                List<Savepoint> savepoints = (List<Savepoint>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        BackupObject bo = gr.reattach(targetItem);
                        return (T) bo.getSavepoints().stream()
                                .map(gr::reattach)
                                .collect(Collectors.toList());
                    }
                });
                List<LockContainer> locks = new ArrayList<>(savepoints.size());
                try {
                    for (Savepoint savepoint : savepoints) {
                        locks.add(backupService.lockSavepointForProcessing(savepoint, targetItem, owner, false, true, lockReason));
                    }
                } catch (Throwable t) {
                    cleanupLocks(locks.toArray(new LockContainer[0]));
                    throw t;
                }
                // The per-savepoint containers are combined into one container.
                targetSpLocks = LockContainer.mergeSuccessfulLocks(locks.toArray(new LockContainer[0]));
            } else {
                Pair<BackupObject, Savepoint> pair = (Pair<BackupObject, Savepoint>) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        BackupObject bo = gr.reattach(targetItem);
                        return (T) new ImmutablePair<>(bo, bo.getLastSavepoint());
                    }
                });
                BackupObject bo = pair.getOne();
                Savepoint sp = pair.getTwo();
                // Lock exclusively for NAS and file-level backups
                boolean lockExclusively = bo.getHvType().equals(CommonConstants.HvType.NAS) || bo.getSourceType().equals(BackupObject.SOURCE_TYPE.FILE_LEVEL);
                // Exclusive only for NAS or file-level sources; all other cases use a shared lock.
                targetSpLocks = backupService.lockSavepointForProcessing(sp, targetItem, owner, lockExclusively, true, lockReason);
            }
            // When a savepoint is denied, the repository is released first. Then the denied
            // savepoint container is returned with the target object as the item.
            if (!targetSpLocks.areAllGranted()) {
                // unlock the repository
                lockService.unlock(targetStorageLock);
                return new ImmutablePair<>(targetSpLocks, targetItem);
            }
            finalLocks = LockContainer.mergeSuccessfulLocks(targetStorageLock, targetSpLocks);
            lockItem = targetItem;
            return new ImmutablePair<>(finalLocks, lockItem);
        } catch (Throwable t) {
            // After the repository is granted, finalLocks holds its lock, so a failure while
            // locking savepoints releases the repository. Any Throwable is rethrown wrapped as a
            // BackupServiceException.
            lockService.unlock(finalLocks);
            throw new BackupServiceException(t);
        }
    }

    /**
     * Retry locking with a limit, checking if the step or job has been stopped.
     *
     * @param lockSupplier the lock supplier
     * @param request      the request with the context
     * @return the lock container
     */
    protected LockContainer retryLockWithStopCheck(Supplier<LockContainer> lockSupplier, RunJobObjectActionRequest request) {
        LockContainer lockContainer = null;
        int retries = 0;
        // At most one container is held at a time, because the previous attempt is released before
        // the next one. The returned container may be ungranted, and the caller must release it.
        while (retries < MAX_RETRIES) {
            // always unlock before creating locks
            if (lockContainer != null) {
                lockService.unlock(lockContainer);
            }

            // create the locks
            lockContainer = lockSupplier.get();

            // Check if this is the retryable case
            if (lockContainer.getFirstBlockingLockInfo() == null || lockContainer.getFirstBlockingLockInfo().getLockReason() != LockingConstants.LOCK_REASON.DISCOVER_BACKUP_REPOSITORY) {
                // Only a block whose reason is DISCOVER_BACKUP_REPOSITORY is retried; a grant or
                // any other blocker ends the loop at once.
                break;
            }

            // Check if the job has been stopped in the meantime
            if (request.getContext().isStopped()) {
                break;
            }

            try {
                Thread.sleep(WAIT_TIME_MS);
            } catch (InterruptedException e) {
                // On interrupt, the last container is returned without another attempt.
                Thread.currentThread().interrupt();
                return lockContainer;
            }
            retries++;
            alerter.info("Retrying to lock the target storage. Attempt #" + retries);
        }
        // When retries run out, this is the container obtained before the final sleep, not a fresh
        // attempt.
        return lockContainer;
    }

}
