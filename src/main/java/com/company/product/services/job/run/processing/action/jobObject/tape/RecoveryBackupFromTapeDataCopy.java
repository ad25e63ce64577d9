/*
 * Copies backup savepoints from a tape cartridge back into a repository storage by filling the
 * hooks of the abstract tape backup-copy flow. Before each plugin call it marks the cartridge
 * READING and, once per cartridge operation, opens a tape read activity and arms a pending finish
 * record; after the response it sets the cartridge ONLINE, records the outcome, emits the activity
 * and settles the finish. State is shared through TapeCartridgeExecutionOrderState on the parent
 * job context and RecoveryBackupFromTapeJobObjectState on the job-object context. An
 * incomplete-savepoint failure moves on to the next cartridge, and postRun releases anything still
 * held.
 */
package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.tape.state.RecoveryBackupFromTapeJobObjectState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.tape.RecoveryTapeBackupToRepositoryJobService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.event.TapeReadActivityFinishEvent;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.TapeLibraryJobServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance on every lookup, so instance state, such as
 * the transit encryption info assigned in prepareBackupEncryptionInfoForPluginCall, is not carried
 * from one lookup to the next.
 */
@Component(RecoveryBackupFromTapeDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupFromTapeDataCopy extends AbstractTapeBackupCopyDataCopy {

    public static final String BEAN_NAME = "RecoveryBackupFromTapeDataCopy";

    /**
     * Used here to compute recovery savepoints, select and reset tape resources, convert plugin
     * reasons into text and look up the latest alarm.
     */
    @Autowired
    private RecoveryTapeBackupToRepositoryJobService recoveryTapeBackupToRepositoryJobService;

    @Override
    protected void assertSupportedJob(Job job) throws JobRunnerException {
        // Only jobs that recover tape backups into a repository pass; any other job type is
        // rejected before any processing starts.
        if (!job.isRecoveryTapeBackupToRepository()) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }

    @Override
    protected boolean shouldUseSourceSavepointType(boolean isTargetIncrementalWithFullBackups, BackupObjectStorage sourceStorage,
                                                   BackupObjectStorage targetStorage, JobOptions jobOptions) {
        // Always true, whatever the storages and options, so the caller is always told to keep the
        // source savepoint's type.
        return true;
    }

    @Override
    protected LockContainer lockSavepointForProcessing(Job job, BackupObject sourceBo, Savepoint savepoint) {
        // Builds a single shared lock request on the savepoint, owned by the job and tagged with
        // the recovery-from-tape reason; the source backup object argument is not locked.
        return lockService.lock(CollectionUtils.arl(LockRequest.shared(savepoint, LockOwner.create(job), true, LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE)), null);
    }

    @Override
    protected void unLockResources(LockContainer lockContainer) {
        // Releases the container returned by lockSavepointForProcessing.
        lockService.unlock(lockContainer);
    }

    @Override
    public Pair<List<Savepoint>, List<Savepoint>> collectAffectedSavepoints(SourceObject jobObject, boolean isIncrementalWithFullBackups,
                                                                            boolean fullBackup, JobObjectRunContext jobObjectRunContext, RunJobObjectActionRequest request)
            throws Exception {

        // The list of savepoints to recover is read from the job-object state after this call, not
        // from its response; a failed response aborts with its reason as the exception message.
        RunJobObjectActionResponse response = recoveryTapeBackupToRepositoryJobService.calcRecoverySavepoints(request);
        if (response.isFail()) {
            throw new JobRunnerException(response.getReason().toString());
        }

        RecoveryBackupFromTapeJobObjectState state = getState(jobObjectRunContext);
        // Copied into a new list so the returned pair does not share the state's list; the remove
        // list is always empty.
        List<Savepoint> spToAdd = new ArrayList<>(state.getSavepointsForRecovery());
        List<Savepoint> spToRemove = new ArrayList<>();

        // The first element holds the savepoints to add and the second those to remove; jobObject,
        // fullBackup and isIncrementalWithFullBackups do not affect the result.
        return new ImmutablePair<>(spToAdd, spToRemove);

    }

    @Override
    protected BackupObjectStorage getSourceStorage(JobObjectRunContext jobObjectRunContext)
            throws Throwable {
        // The source storage is the cartridge currently held in the parent job context's
        // TapeCartridgeExecutionOrderState, passed through gr.reattach before it is returned.
        TapeCartridgeExecutionOrderState tapeCartridgeState = jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
        return gr.reattach(tapeCartridgeState.getTapeCartridge());
    }

    @Override
    protected BackupObjectStorage getTargetStorage(JobObjectRunContext jobObjectRunContext) throws Throwable {
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        // The target is found by the source object's target storage vid through
        // InventoryUtils.getExisting.
        return InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
    }

    @Override
    protected void doBeforeCallPlugin(JobObjectRunContext jobObjectRunContext) throws Throwable {
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        TapeCartridgeExecutionOrderState tapeCartridgeState = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
        // The cast holds because getSourceStorage in this class returns the tape cartridge from
        // the parent state.
        TapeCartridge sourceCartridge = (TapeCartridge) getSourceStorage(jobObjectRunContext);

        TapeDevice sourceDevice = tapeService.getTapeDeviceByAssignedCartridge(sourceCartridge);
        TapeDeviceJobServiceIntegration integration = tapeService.getTapeDeviceJobServiceIntegration(sourceDevice);
        // READING is set before the plugin runs; doAfterJobResponse sets it back to ONLINE once a
        // cartridge can be resolved.
        tapeCartridgeService.updateStatus(sourceCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.READING);
        RecoveryBackupFromTapeJobObjectState recoveryState = getState(jobObjectRunContext);
        // The ownership flag makes postRun settle the read activity and reset prepared resources;
        // the saved cartridge lets resolveSourceCartridge fall back to it if the parent state
        // later holds none.
        recoveryState.setOwnsTapeResources(true);
        recoveryState.setCurrentCartridge(sourceCartridge);
        // A null uuid means no read activity is open. settleReadActivity clears it after each
        // finish, so the next call opens a new STARTED activity, while job objects that run while
        // the uuid is still set reuse it and emit no second STARTED.
        if (tapeCartridgeState.getTapeCartridgeOperationUuid() == null) {
            tapeCartridgeState.setTapeCartridgeOperationUuid(UUID.randomUUID().toString());

            // arm pending data to publish tape read Activity finish even after interruption (STOP/RESTART)
            recoveryState.armPendingActivityFinalization(tapeCartridgeState.getTapeCartridgeOperationUuid());

            // The finish is armed before the STARTED activity is generated, so if generation
            // throws, the pending record already exists and postRun can still publish it.
            integration.generateActivity(sourceCartridge, tapeCartridgeState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.READ, AbstractTapeJobEvent.TYPE.STARTED, null, null,
                    getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
        }
    }


    @Override
    protected RunJobObjectActionResponse doAfterJobResponse(JobObjectRunContext jobObjectRunContext, RunDataCopyResponse runDataCopyResponse, Savepoint savepoint,
                                                            JobObjectRunListener jobObjectRunListener, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode,
                                                            RunJobObjectActionRequest runJobObjectActionRequest, String prevSpUuid, String internalSpIdentifier,
                                                            DateTime copyDate, boolean isIncrementalWithFullBackups, String targetStorageVid) throws Throwable {
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();

        // Built from the plugin result; later branches may replace it with a failure or with the
        // result of a retry on the next cartridge.
        RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
        TapeCartridgeExecutionOrderState tapeJobState = getTapeJobState(jobObjectRunContext);
        RecoveryBackupFromTapeJobObjectState recoveryState = getState(jobObjectRunContext);

        // When the parent state holds no cartridge, the one saved in the job-object state by
        // doBeforeCallPlugin is used instead.
        TapeCartridge sourceCartridge = resolveSourceCartridge(jobObjectRunContext, recoveryState);

        // With no cartridge, no device integration can be found, so the read activity is closed
        // from state alone.
        if (sourceCartridge == null) {
            return finalizeWithoutCartridge(recoveryState, tapeJobState, response, runDataCopyResponse, sourceObject);
        }

        TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration(sourceCartridge);
        JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
        // ONLINE is restored for every outcome that has a cartridge, undoing the READING status
        // set in doBeforeCallPlugin.
        tapeCartridgeService.updateStatus(sourceCartridge, TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE);

        // Handles responses that are neither OK nor stopped; if such a response is also not a
        // failure, nothing in this branch runs and it is returned as is.
        if (!response.isOk() && !response.isStopped()) {
            if (response.isFail()) {
                alerter.l7info(Options.prefixedBy(sourceObject, savepoint, sourceCartridge), "services.tape.jo.recovery.from.tape.failed", response.getReason());
                BackupCopyFinishedJobStateInfo jobStateInfo = getJobStateOnFailedResponse(runDataCopyResponse);
                // The plugin can report a failure while its last job state is SUCCEEDED; the read
                // activity is then recorded as OK instead of FAILED.
                boolean jobStateInfoSucceeded = jobStateInfo != null && com.company.product.api.plugin.features.job.model.Job.JobState.SUCCEEDED == jobStateInfo.getState();
                String reason = recoveryTapeBackupToRepositoryJobService.convertToReasonText(runDataCopyResponse.getPluginReason());
                // The latest alarm is fetched only when the plugin gave no reason text, so the
                // activity still carries some failure context; when a reason exists, the event
                // argument is null.
                Event latestEvent = reason == null ?
                        recoveryTapeBackupToRepositoryJobService.getLatestAlarm(jobObjectRunContext.getJob(), jobObjectRunContext.getSourceObject(), sourceCartridge)
                        : null;

                AbstractTapeJobEvent.TYPE failEventType = jobStateInfoSucceeded ? AbstractTapeJobEvent.TYPE.OK : AbstractTapeJobEvent.TYPE.FAILED;
                // The intent is recorded before the activity is emitted, so the pending finish
                // carries this outcome even if generateActivity throws.
                recordFinalizationIntent(recoveryState, failEventType, reason);
                try {
                    integration.generateActivity(sourceCartridge, tapeJobState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.READ, failEventType, reason,
                            latestEvent, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
                } finally {
                    // In finally, so the finish is published and the operation uuid cleared
                    // whether or not the activity was generated.
                    settleReadActivity(recoveryState, tapeJobState);
                }

                // A failure flagged as an incomplete savepoint does not fail the object at once;
                // the copy tries to continue on the next cartridge.
                boolean incompleteBackupWithFull = runDataCopyResponse.isFailedByIncompleteSavepoint();
                if (incompleteBackupWithFull) {
                    TapeCartridge nextCartridge = tapeCartridgeService.getNextCartridge(sourceCartridge);
                    jobRunContext.setNextSavepoint(false);

                    alerter.l7info(Options.prefixedBy(sourceObject, savepoint, sourceCartridge), "services.tape.job.next.source.cartridge.request", StringUtils.toString(nextCartridge));
                    // Order matters: eject and unlock the current cartridge and reset its prepared
                    // resources, then switch the parent state to the next cartridge so the
                    // doSelect below prepares that one.
                    integration.ejectCartridge(jobObjectRunContext.getJob(), sourceCartridge);
                    lockService.unlock(tapeJobState.getLockResult(sourceCartridge));
                    recoveryTapeBackupToRepositoryJobService.resetPreparedResources(runJobObjectActionRequest);
                    tapeJobState.setTapeCartridge(nextCartridge);
                    alerter.l7info(Options.prefixedBy(sourceObject, savepoint, nextCartridge), Lang.get("services.tape.jo.recovery.from.tape.next.tape.waiting",
                            CommonUtils.getNoneOnEmptyName(nextCartridge)));
                    // With no next cartridge, the code falls through to a "cannot find" failure.
                    if (nextCartridge != null) {
                        RunJobObjectActionResponse selectNextTapeResponse = recoveryTapeBackupToRepositoryJobService.doSelect(runJobObjectActionRequest);
                        if (!selectNextTapeResponse.isOk()) {
                            return selectNextTapeResponse;
                        }
                        // Retries the same savepoint on the next cartridge through
                        // createSavepoint, passing null where this method got prevSpUuid. For
                        // example, a failure on cartridge A with B next sets B in the parent
                        // state, selects it and returns the retry's result.
                        return createSavepoint(savepoint, jobObjectRunContext, jobObjectRunListener, fullBackup, fullBackupMode,
                                runJobObjectActionRequest, null, internalSpIdentifier, false, isIncrementalWithFullBackups);
                    }
                    response = RunJobObjectActionResponse.failed(Lang.get("services.tape.jo.recovery.from.tape.cannot.find"));
                }
            }
        } else {
            // On OK or stopped, the pending intent takes its type from the response status and its
            // reason from the plugin.
            recordFinalizationIntent(recoveryState, convertJobResponseToEventType(response),
                    recoveryTapeBackupToRepositoryJobService.convertToReasonText(runDataCopyResponse.getPluginReason()));
            try {
                // The job execution is loaded for its schedule name, which is passed to the target
                // analysis.
                JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());

                // The analysis also runs for stopped responses, with the stopped flag passed
                // through.
                dataCopyProcessingService.analyzeBackupObjectTarget(runDataCopyResponse, jobObjectRunContext.getSourceObject(), jobObjectRunContext.getSrcInfo(),
                        response.isStopped(), null, jobObjectRunContext.getJobExecutionStep(),
                        (BackupCopyJob) getLastPluginJob(), jobExecution.getSummary().getScheduleName(), getKeepImmutableSavepointCountInMinutes(jobRunContext), targetStorageVid);
                // The activity type and reason match the intent recorded above.
                integration.generateActivity(sourceCartridge, tapeJobState.getTapeCartridgeOperationUuid(), AbstractTapeJobEvent.ACTION.READ,
                        convertJobResponseToEventType(response),
                        recoveryTapeBackupToRepositoryJobService.convertToReasonText(runDataCopyResponse.getPluginReason()),
                        null, getCurrentInitiator(jobRunContext), jobRunContext.getInitiatedByInfo());
            } finally {
                settleReadActivity(recoveryState, tapeJobState);
            }
        }
        return response;
    }

    @Override
    protected void prepareBackupEncryptionInfoForPluginCall(Job job, BackupEncryptionInfo backupEncryptionInfo, BackupObject sourceItem,
                                                            BackupObject targetItem, TransporterHost sourceTransporter, TransporterHost targetTransporter,
                                                            Savepoint savepoint, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode, boolean crossTape) throws Exception {
        JobOptions jobOptions = job.getJobOptions();
        boolean isUsedBackupEncryption = false;
        // When the source backup is encrypted and needs a password, this is not supported: a
        // BECR002 alarm is raised and the object aborts.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            if (backupEncryptionInfo.isNeedPassword()) {
                alarm(new EventBecr002(job, sourceItem, describe(job, null)));
                throw new JobRunnerException("Feature does not support");
            }

            backupEncryptionInfo.setHasEncryptedSource(true);
            JobConstants.BACKUP_ENCRYPTION backupEncryptionMode = JobConstants.BACKUP_ENCRYPTION.SOURCE_ENCRYPTION;
            // A source with a backup id is re-encrypted; one without stays in plain
            // source-encryption mode.
            if (backupEncryptionInfo.getBackupId() != null) {
                backupEncryptionMode = JobConstants.BACKUP_ENCRYPTION.SOURCE_RE_ENCRYPTION;
            }
            backupEncryptionInfo.setEncryptionMode(backupEncryptionMode);
            isUsedBackupEncryption = true;
        } else if (jobOptions.isUseBackupEncryption()) {
            if (crossTape) {
                // A copy that crosses tapes must reuse transit encryption info built earlier with
                // encryption on; without it the object aborts instead of building new info.
                if (transitBackupEncryptionInfo == null || !transitBackupEncryptionInfo.isUseBackupEncryption()) {
                    throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.backup.copy.encryption.cross.tapes.error"));
                }
                alerter.info(Options.prefixedBy(job), Lang.get("services.jobrunner.jo.action.backup.copy.encryption.cross.tapes"));
            } else {
                // fresh encryption info used
                transitBackupEncryptionInfo = buildTransitBackupEncryptionInfo(jobOptions, targetItem, transitBackupEncryptionInfo, fullBackup, fullBackupMode);
            }
            isUsedBackupEncryption = true;
        }

        // The transporters are checked only when either encryption path is in use.
        if (isUsedBackupEncryption) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }
    }

    @Override
    protected BackupCopyFinishedJobStateInfo getJobStateOnFailedResponse(RunDataCopyResponse runDataCopyResponse) {
        // Returns null unless the plugin's last job state is a BackupCopyFinishedJobStateInfo.
        if (runDataCopyResponse.getLastPluginJobState() != null
                && runDataCopyResponse.getLastPluginJobState() instanceof BackupCopyFinishedJobStateInfo) {
            return (BackupCopyFinishedJobStateInfo) runDataCopyResponse.getLastPluginJobState();
        }
        return null;
    }

    private RecoveryBackupFromTapeJobObjectState getState(JobObjectRunContext context) {
        // Per-job-object state shared by the hooks of this class: the ownership flag, the current
        // cartridge and the pending finish record.
        return context.getActionState(RecoveryBackupFromTapeJobObjectState.class);
    }

    private TapeCartridge resolveSourceCartridge(JobObjectRunContext context,
                                                 RecoveryBackupFromTapeJobObjectState recoveryState) throws Throwable {
        TapeCartridge sourceCartridge = (TapeCartridge) getSourceStorage(context);
        // The fallback applies only when the parent state has no cartridge and a job-object state
        // exists; otherwise the parent's cartridge, which may be null, is returned.
        if (sourceCartridge == null && recoveryState != null) {
            TapeCartridge recoveryCartridge = recoveryState.getCurrentCartridge();
            return recoveryCartridge == null ? null : gr.reattach(recoveryCartridge);
        }
        return sourceCartridge;
    }

    private RunJobObjectActionResponse finalizeWithoutCartridge(RecoveryBackupFromTapeJobObjectState recoveryState,
                                                                TapeCartridgeExecutionOrderState tapeJobState,
                                                                RunJobObjectActionResponse response,
                                                                RunDataCopyResponse runDataCopyResponse,
                                                                SourceObject sourceObject) {
        // Records the intent and settles the finish without generating an activity, since no
        // device integration is available.
        recordFinalizationIntent(recoveryState, convertJobResponseToEventType(response),
                recoveryTapeBackupToRepositoryJobService.convertToReasonText(runDataCopyResponse.getPluginReason()));
        settleReadActivity(recoveryState, tapeJobState);
        alerter.l7warn(Options.prefixedBy(sourceObject), "services.tape.jo.recovery.from.tape.cartridge.lost");
        // A stopped response stays stopped; any other outcome, even OK, becomes a failure that
        // cannot be retried because the cartridge is lost.
        if (response.isStopped()) {
            return response;
        }
        return RunJobObjectActionResponse.failed(Lang.get("services.tape.jo.recovery.from.tape.cartridge.lost.reason")).setCanRetry(false);
    }

    private void recordFinalizationIntent(RecoveryBackupFromTapeJobObjectState recoveryState,
                                          AbstractTapeJobEvent.TYPE eventType,
                                          String reason) {
        // Does nothing when no finish is armed, for example for a job object that reused an
        // already open operation uuid, or after the finish was published.
        if (recoveryState == null || recoveryState.getPendingActivityFinalization() == null) {
            return;
        }
        recoveryState.getPendingActivityFinalization().setIntent(eventType, reason);
    }

    private void settleReadActivity(RecoveryBackupFromTapeJobObjectState recoveryState,
                                    TapeCartridgeExecutionOrderState tapeJobState) {
        // Publishing errors are only reported, so they never replace the caller's result; the uuid
        // is cleared anyway, so the next doBeforeCallPlugin opens a fresh operation.
        try {
            publishReadActivityFinish(recoveryState);
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            tapeJobState.setTapeCartridgeOperationUuid(null);
        }
    }

    private void publishReadActivityFinish(RecoveryBackupFromTapeJobObjectState recoveryState) {
        if (recoveryState == null || recoveryState.getPendingActivityFinalization() == null) {
            return;
        }
        RecoveryBackupFromTapeJobObjectState.PendingActivityFinalization pending = recoveryState.getPendingActivityFinalization();
        // The finish event carries the operation uuid, outcome and reason stored in the pending
        // record.
        alerter.eventInfo(EventConstants.SOURCE.TAPE,
                new TapeReadActivityFinishEvent(pending.getOperationUuid(), pending.getOutcome(), pending.getReason()));
        // Cleared only after a successful publish: a second settle, such as the one in postRun,
        // returns early, while a publish that threw stays armed for a later retry.
        recoveryState.clearPendingActivityFinalization();
    }

    @Override
    protected RunJobObjectActionResponse doBeforeCreateSavepoint(RunJobObjectActionRequest request, Savepoint sourceSavepoint)
            throws Throwable {
        JobObjectRunContext jobObjectRunContext = request.getContext();
        Job job = jobObjectRunContext.getJob();
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        TapeCartridgeExecutionOrderState tapeJobState = jobObjectRunContext.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
        RecoveryBackupFromTapeJobObjectState recoveryState = getState(jobObjectRunContext);
        // Ownership is also set here, so postRun releases resources even when the plugin is never
        // called.
        if (recoveryState != null) {
            recoveryState.setOwnsTapeResources(true);
        }
        // The cartridge the savepoint starts on, compared below with the one the job currently
        // holds.
        TapeCartridge sourceCartridge = tapeCartridgeService.getFirstCartridgeBySavepoint(sourceSavepoint);
        TapeCartridge usedSourceCartridge = tapeJobState.getTapeCartridge() == null ? null : gr.reattach(tapeJobState.getTapeCartridge());
        // No cartridge held yet: the savepoint's cartridge is adopted and selected.
        if (usedSourceCartridge == null) {
            tapeJobState.setTapeCartridge(sourceCartridge);
            return recoveryTapeBackupToRepositoryJobService.doSelect(request);
        }
        // Another cartridge is needed: the old one is ejected only if ONLINE, the parent state is
        // switched, resources are marked incomplete and the transporter load is removed before
        // selecting again.
        if (!usedSourceCartridge.equals(sourceCartridge)) {
            alerter.l7info(Options.prefixedBy(sourceObject, sourceSavepoint, sourceCartridge, usedSourceCartridge),
                    "services.tape.job.next.source.cartridge.request", StringUtils.toString(sourceCartridge));
            if (TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE == usedSourceCartridge.getStatus()) {
                TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration(usedSourceCartridge);
                integration.ejectCartridge(job, usedSourceCartridge);
            }
            tapeJobState.setTapeCartridge(sourceCartridge);
            tapeJobState.setHasAllResourcesForJob(false);
            recoveryTapeBackupToRepositoryJobService.removeTransporterLoad(request);
            return recoveryTapeBackupToRepositoryJobService.doSelect(request);
        }
        // Same cartridge as before: nothing to reselect once this job object holds its resources.
        return recoveryTapeBackupToRepositoryJobService.doSelect(request);
    }

    @Override
    public void doAfterCopySavepoints(RunJobObjectActionRequest request) {
        try {
            TapeCartridge sourceCartridge = (TapeCartridge) getSourceStorage(request.getContext());
            // OFFLINE cartridges are skipped, and only tape library integrations eject; errors are
            // only reported, because this runs after the copy.
            if (sourceCartridge != null && TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE != sourceCartridge.getStatus()) {
                Job job = request.getContext().getJob();
                TapeDeviceJobServiceIntegration integration = getTapeDeviceIntegration(sourceCartridge);
                if (integration instanceof TapeLibraryJobServiceIntegration) {
                    integration.ejectCartridge(job, sourceCartridge);
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }


    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        RecoveryBackupFromTapeJobObjectState recoveryState = getState(request.getContext());
        // Only job objects that marked ownership settle the read activity and reset resources; the
        // others go straight to super.postRun.
        boolean ownsTapeResources = recoveryState != null && recoveryState.isOwnsTapeResources();
        if (ownsTapeResources) {
            try {
                // settleReadActivity catches its own errors; this catch also covers
                // getTapeJobState throwing.
                settleReadActivity(recoveryState, getTapeJobState(request.getContext()));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        // A separate try makes the reset run even if settling failed, and super.postRun always
        // runs.
        try {
            if (ownsTapeResources) {
                recoveryTapeBackupToRepositoryJobService.resetPreparedResources(request);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
        return super.postRun(request);
    }

}
