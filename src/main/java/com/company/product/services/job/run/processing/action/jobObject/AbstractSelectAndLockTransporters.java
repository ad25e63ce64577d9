/*
 * Selects and locks the source-side and target-side transporters that move a job object's data,
 * and releases them afterwards. run works out the object's disk load and reads the object's entry
 * in the job-level ManageTransporterLoadState. It then asks the subclass's selection service
 * either for a fresh selection or, when an earlier attempt succeeded, for a selection again with
 * the stored transporter ids. A successful result is stored as action state in the job-object
 * context. runCleanupAfterMainRun uses it to unlock the transporters; without it, cleanup only
 * removes the object's load. postRun cancels the object's waiting load request. The chosen ids
 * live in instance fields, so a later attempt on the same instance can reuse what an earlier one
 * selected.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.manageJobTransporterLoad.ManageTransporterLoadState;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersAgainRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersRequest;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.UnlockTransportersRequest;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadResult;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSelectAndLockTransporters extends AbstractJobObjectAction implements SupportsMainJoRun,
                                                                                                    SupportsCleanupJoRun, SupportsPostJoRun {

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected JobService jobService;

    @Autowired
    protected BackupObjectService backupObjectService;

    /**
     * Set after every attempt, whether it succeeds or not. Together with both ids being set, it
     * marks a later attempt as a retry.
     */
    private boolean hasRunOnce = false;

    /**
     * Ids of the transporters picked by the last successful selection on this instance. They stay
     * null until a selection succeeds and are overwritten only by a later success.
     */
    protected Long sourceTransporterId = null;
    protected Long targetTransporterId = null;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobRunContext.getJob();

            assertSupportedJob(job, getSupportedJobTypes());

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // Throws JobRunnerException when the job has no ManageTransporterLoadState, and the
            // catch below turns that into a retryable failure. The returned entry may still be
            // null if the object has none.
            LoadResult transporterLoadResult = getTransporterLoadResult(jobRunContext, sourceObject);

            int diskLoad = getDiskLoad(job.getType(), sourceObject);
            // A load below one means there is nothing to transfer, so the object fails with a
            // reason and no transporters are locked.
            if (diskLoad < 1) {
                // No data to process. Why would we process this then?
                String reason = Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.disks");
                return RunJobObjectActionResponse.failed().setReason(reason);
            }


            boolean lockSourceTransporter = isLockSourceTransporter(job.getType(), sourceObject);
            boolean lockTargetTransporter = isLockTargetTransporter(job.getType(), sourceObject);

            // WAITING is reported while selection may block. The finally block reports RUNNING
            // again on every exit, including the early returns.
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.WAITING);

            boolean changeTargetRepo = isChangeTargetRepository(jobObjectRunContext);
            // The stored ids are reused only when an earlier attempt ran, both ids are known, and
            // no federated backup asked for another target repository. Example: the first attempt
            // succeeds and sets both ids, then a later step fails and the object is retried; the
            // retry takes the again path. A retry after a failed first selection still has null
            // ids, so it takes the fresh path.
            boolean againRequest = hasRunOnce && sourceTransporterId != null && targetTransporterId != null && !changeTargetRepo;

            List<? extends SourceObject> sourceObjects = jobService.getSourceObjects(job);

            SelectAndLockTransportersResponse tlResult;
            // Job-level detection result, passed on unchanged to the selection service.
            TransporterDetectionResponse transporterDetectionResponse = jobRunContext.getActionState(TransporterDetectionResponse.class);
            String targetStorageVid = getTargetStorageVid(jobObjectRunContext);
            // Both requests carry the same fields. The again request also carries the two stored
            // transporter ids.
            if (againRequest) {
                // We already have transporters selected. This was not our first try
                tlResult = getService().selectAndLockTransportersAgain((SelectAndLockTransportersAgainRequest) new SelectAndLockTransportersAgainRequest().setSourceTransporterId(sourceTransporterId)
                                                                                                        .setTargetTransporterId(targetTransporterId)
                                                                                                        .setSrcInfo(jobObjectRunContext.getSrcInfo())
                                                                                                        .setSourceObject(sourceObject)
                                                                                                        .setSourceObjects(sourceObjects)
                                                                                                        .setHvType(getHvType(job))
                                                                                                        .setLockSourceTransporter(lockSourceTransporter)
                                                                                                        .setLockTargetTransporter(lockTargetTransporter)
                                                                                                        .setDiskCount(diskLoad)
                                                                                                        .setTransporterDetectionResponse(transporterDetectionResponse)
                                                                                                        .setTransporterLoadResult(transporterLoadResult)
                                                                                                        .setJob(job)
                                                                                                        .setJobType(job.getType())
                                                                                                        .setActivity(activity)
                                                                                                        .setTargetStorageVid(targetStorageVid)
                                                                                                        .setStopListener(getStopListener()));
            } else {
                // This is first try
                tlResult = getService().selectAndLockTransporters(new SelectAndLockTransportersRequest().setSrcInfo(jobObjectRunContext.getSrcInfo())
                                                                                                   .setSourceObject(sourceObject)
                                                                                                   .setSourceObjects(sourceObjects)
                                                                                                   .setHvType(getHvType(job))
                                                                                                   .setLockSourceTransporter(lockSourceTransporter)
                                                                                                   .setLockTargetTransporter(lockTargetTransporter)
                                                                                                   .setDiskCount(diskLoad)
                                                                                                   .setTransporterDetectionResponse(transporterDetectionResponse)
                                                                                                   .setTransporterLoadResult(transporterLoadResult)
                                                                                                   .setJob(job)
                                                                                                   .setJobType(job.getType())
                                                                                                   .setActivity(activity)
                                                                                                   .setTargetStorageVid(targetStorageVid)
                                                                                                   .setStopListener(getStopListener()));
            }

            // Stopped is checked before failed. A failed result passes the service's own retry
            // decision on to the runner.
            if (tlResult.isFailed() || tlResult.isStopped()) {
                alerter.l7warn("services.jobrunner.jo.action.vm.selecting.transporters.ended", tlResult.getResult());

                if (tlResult.isStopped()) {
                    // Task was stopped
                    return RunJobObjectActionResponse.stopped();
                } else if (tlResult.isFailed()) {
                    // Some kind of an error during selection or locking of transporters
                    return RunJobObjectActionResponse.failed().setCanRetry(tlResult.isCanRetry()).setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
                }
            }
            // Reached only after a successful selection. The ids are kept so that a later attempt
            // on this instance can reuse them.
            sourceTransporterId = tlResult.getSourceTransporter().getId();
            targetTransporterId = tlResult.getTargetTransporter().getId();

            // Storing the response is what makes runCleanupAfterMainRun unlock these transporters
            // instead of only removing the load.
            jobObjectRunContext.addActionState(tlResult);

            // Used transporters are reported only from the fresh-selection path. The again path
            // skips the report.
            if (!againRequest) {
                // No need to report twice
                request.getJobObjectRunListener().reportUsedTransporters(tlResult.getSourceTransporter(), tlResult.getTargetTransporter());
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Any unexpected error, including a missing load state, is reported as retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            hasRunOnce = true;
            request.getJobObjectRunListener().reportState(JobExecutionStep.STATE.RUNNING);
        }
    }

    @Override
    public MODE getCleanupMode() {
        // Cleanup runs after every main run, whatever its outcome, so locks and loads are released
        // after failures too.
        return MODE.ALWAYS;
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            assertSupportedJob(jobObjectRunContext.getJob(), getSupportedJobTypes());

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();

            // Null when no selection succeeded in this job-object context.
            SelectAndLockTransportersResponse tlResult = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);

            if (tlResult == null) {
                // No transporters were locked, only close the load request
                closeRequest(jobRunContext, sourceObject);
            } else {
                LoadResult transporterLoadResult = getTransporterLoadResult(jobRunContext, sourceObject);

                // Unlocks using the object's current load entry, which may be null.
                getService().unlockTransporters(new UnlockTransportersRequest()
                                                                            .setTransporterLoadResult(transporterLoadResult)
                                                                            .setTransporterLockResponse(tlResult));
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            JobRunContext jobRunContext = request.getParentContext();
            JobObjectRunContext jobObjectRunContext = request.getContext();
            assertSupportedJob(jobObjectRunContext.getJob(), getSupportedJobTypes());

            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            // clean the load request
            removeRequest(jobRunContext, sourceObject);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Default: neither transporter is locked. Subclasses override these to lock the source or
     * target side.
     */
    protected boolean isLockSourceTransporter(Job.TYPE jobType, SourceObject sourceObject) {
        return false;
    }

    protected boolean isLockTargetTransporter(Job.TYPE jobType, SourceObject sourceObject) {
        return false;
    }

    protected abstract AbstractTransporterSelectionService getService();

    protected abstract Set<Job.TYPE> getSupportedJobTypes();

    /**
     * Hypervisor type sent to the selection service. Subclasses may override it.
     */
    protected CommonConstants.HvType getHvType(Job job) {
        return job.getHvType();
    }

    /**
     * Cancels the waiting request of the source object in the transporter load queue.
     */
    private void removeRequest(JobRunContext jobRunContext, SourceObject sourceObject) {
        // Does nothing when the job has no load state or the object has no entry in it.
        ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
        if (transporterLoadState != null) {
            LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(loadKey(sourceObject));

            if (loadResult != null) {
                transporterService.cancelWaitingTransporterLoadRequest(loadResult.getRequestId());
            }
        }
    }

    /**
     * Removes the transporter load of the source object's request.
     */
    private void closeRequest(JobRunContext jobRunContext, SourceObject sourceObject) {
        // As in removeRequest, a missing state or entry is ignored. Here the load itself is
        // removed instead of a waiting request being cancelled.
        ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
        if (transporterLoadState != null) {
            LoadResult loadResult = transporterLoadState.getSourceObjectToLoad().get(loadKey(sourceObject));

            if (loadResult != null) {
                RemoveTransporterLoadRequest request = new RemoveTransporterLoadRequest(loadResult.getRequestId());
                transporterService.removeTransporterLoad(request);
            }
        }
    }

    /**
     * The key of the source object's transporter load: its vid; an object of a site recovery
     * action, which has none, is keyed by its source's vid.
     */
    private static String loadKey(SourceObject sourceObject) {
        String vid = InventoryTypeService.toVid(sourceObject);
        return vid != null ? vid : sourceObject.getSourceVid();
    }

    /**
     * Unlike the two private helpers, a missing load state is an error here. A missing entry for
     * the object returns null.
     */
    public LoadResult getTransporterLoadResult(JobRunContext jobRunContext, SourceObject sourceObject) throws JobRunnerException {
        ManageTransporterLoadState transporterLoadState = jobRunContext.getActionState(ManageTransporterLoadState.class);
        if (transporterLoadState == null) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.vm.selecting.transporters.no.state"));
        }

        return transporterLoadState.getSourceObjectToLoad().get(loadKey(sourceObject));
    }

    /**
     * Counts the units the object adds to transporter load. Example: three mappings, one skipped
     * and one whose source is not a virtual disk, give 1. A replication with no disk mappings
     * falls back to the number of virtual disks in the newest savepoint of the backup object at
     * the source vid. If that vid is not a backup object, or it has no savepoint, the load stays 0
     * and run fails the object.
     */
    private int getDiskLoad(Job.TYPE jobType, SourceObject sourceObject) throws Exception {
        int diskLoad;
        if (jobType == Job.TYPE.FLASH_BOOT) {
            // flashboot counts as a single load, regardless of the number of disks
            diskLoad = 1;
        } else {
            diskLoad = 0;

            for (ComponentMapping cm : sourceObject.getComponentMappings()) {
                if (!cm.isSkipped() && InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                    diskLoad++;
                }
            }
            if (diskLoad == 0 && jobType == Job.TYPE.REPLICATION) {
                // a replication from a backup: the disks of the backup's newest recovery point
                diskLoad = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T execute() {
                        // The pattern-matching instanceof also yields no savepoint when the lookup
                        // returns nothing.
                        Savepoint last = InventoryUtils.get(gr, sourceObject.getSourceVid()) instanceof BackupObject bo ? bo.getLastSavepoint() : null;
                        // The count is boxed and cast to the closure's generic result type, then
                        // auto-unboxed into diskLoad.
                        return (T) Integer.valueOf(last == null ? 0 : last.getVirtualDisks().size());
                    }
                });
            }
        }

        return diskLoad;
    }

    /**
     * True only when the job object carries a FederatedBackupState asking to retry with another
     * target repository. run then makes a fresh selection instead of reusing the stored ids.
     */
    protected boolean isChangeTargetRepository(JobObjectRunContext jobObjectRunContext) {
        FederatedBackupState federatedBackupState = jobObjectRunContext.getActionState(FederatedBackupState.class);
        if (federatedBackupState != null) {
            return federatedBackupState.isRetryToSelectOtherTargetRepository();
        }

        return false;
    }

}
