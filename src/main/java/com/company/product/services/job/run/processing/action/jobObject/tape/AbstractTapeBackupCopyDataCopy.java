package com.company.product.services.job.run.processing.action.jobObject.tape;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.repository.model.PluginBackupDataStorage;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.event.core.model.AbstractTapeJobEvent;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.jobRunner.reporting.AggregatedJobObjectRunListener;
import com.company.product.services.job.run.jobRunner.reporting.JobObjectRunListener;
import com.company.product.services.job.run.processing.action.job.plugin.HypervisorPluginHolder;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.action.jobObject.bandwidth.BandwidthAllocationState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupCopyState;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyRequest;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobCustomStateListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobProgressListenerImpl;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.JobSavepointMetadataListenerImpl;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.service.tape.RecoveryTapeBackupToRepositoryJobService;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.device.core.integration.TapeDeviceJobServiceIntegration;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Data copy of backup savepoints between a tape cartridge and a backup repository (the plugin's
 * backup copy job). For the job object it collects the savepoints to copy, then copies them one
 * by one, oldest first: each savepoint is locked, the subclass prepares its source (e.g. the
 * cartridge holding it), the plugin copies it, and the subclass accounts the result. The subclass
 * says where the data comes from and goes to, and what each step around the plugin call does.
 */
public abstract class AbstractTapeBackupCopyDataCopy extends AbstractDataCopy {

    @Autowired
    protected TapeService tapeService;

    @Autowired
    protected TapeCartridgeService tapeCartridgeService;

    /** Converts a cartridge to the plugin's tape location. */
    @Autowired
    private RecoveryTapeBackupToRepositoryJobService recoveryTapeBackupJobService;

    /**
     * The encryption of the data the copies write; kept over the savepoints of one job object, so
     * a copy that continues on another cartridge writes with the same keys.
     */
    protected BackupEncryptionInfo transitBackupEncryptionInfo;

    // ------------------------------------------------------------------------------------------
    // what the subclass decides

    protected abstract void assertSupportedJob(Job job) throws JobRunnerException;

    /**
     * Whether the copy keeps the type (full or incremental) the savepoint has in the source, or
     * follows the backup mode the job selected.
     */
    protected abstract boolean shouldUseSourceSavepointType(boolean isTargetIncrementalWithFullBackups, BackupObjectStorage sourceStorage,
            BackupObjectStorage targetStorage, JobOptions jobOptions);

    protected abstract LockContainer lockSavepointForProcessing(Job job, BackupObject sourceBo, Savepoint savepoint);

    protected abstract void unLockResources(LockContainer lockContainer);

    /**
     * The savepoints to copy (in order) and those to remove from the target.
     */
    public abstract Pair<List<Savepoint>, List<Savepoint>> collectAffectedSavepoints(SourceObject jobObject, boolean isIncrementalWithFullBackups,
            boolean fullBackup, JobObjectRunContext jobObjectRunContext, RunJobObjectActionRequest request) throws Exception;

    protected abstract BackupObjectStorage getSourceStorage(JobObjectRunContext jobObjectRunContext) throws Throwable;

    protected abstract BackupObjectStorage getTargetStorage(JobObjectRunContext jobObjectRunContext) throws Throwable;

    /**
     * Turns the plugin's result of one savepoint copy into the action's result (and accounts it).
     */
    protected abstract RunJobObjectActionResponse doAfterJobResponse(JobObjectRunContext jobObjectRunContext, RunDataCopyResponse runDataCopyResponse,
            Savepoint savepoint, JobObjectRunListener jobObjectRunListener, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode,
            RunJobObjectActionRequest runJobObjectActionRequest, String prevSpUuid, String internalSpIdentifier, DateTime copyDate,
            boolean isIncrementalWithFullBackups, String targetStorageVid) throws Throwable;

    /**
     * Fills the encryption of the copy: that of the source, and the transit encryption the job
     * asks for. Throws when the copy cannot be encrypted as required.
     */
    protected abstract void prepareBackupEncryptionInfoForPluginCall(Job job, BackupEncryptionInfo backupEncryptionInfo, BackupObject sourceItem,
            BackupObject targetItem, TransporterHost sourceTransporter, TransporterHost targetTransporter, Savepoint savepoint, boolean fullBackup,
            JobConstants.FULL_BACKUP_MODE fullBackupMode, boolean crossTape) throws Exception;

    /**
     * Runs before the plugin is called for a savepoint (e.g. marks the source cartridge as read).
     */
    protected void doBeforeCallPlugin(JobObjectRunContext jobObjectRunContext) throws Throwable {
    }

    /**
     * Runs before a savepoint is copied (e.g. gets the cartridge holding it ready).
     */
    protected RunJobObjectActionResponse doBeforeCreateSavepoint(RunJobObjectActionRequest request, Savepoint sourceSavepoint) throws Throwable {
        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Runs once all savepoints of the job object were copied.
     */
    public void doAfterCopySavepoints(RunJobObjectActionRequest request) {
    }

    /**
     * The plugin's final report of a failed copy, when it gave one.
     */
    protected BackupCopyFinishedJobStateInfo getJobStateOnFailedResponse(RunDataCopyResponse runDataCopyResponse) {
        return runDataCopyResponse.getLastPluginJobState() instanceof BackupCopyFinishedJobStateInfo info ? info : null;
    }

    // ------------------------------------------------------------------------------------------
    // the copy

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        JobObjectRunListener listener = request.getJobObjectRunListener();
        try {
            Job job = context.getJob();
            assertSupportedJob(job);
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            BackupObject sourceBo = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            SelectBackupModeResponse backupMode = context.getActionState(SelectBackupModeResponse.class);
            boolean fullBackup = backupMode == null || backupMode.isFullBackup();
            JobConstants.FULL_BACKUP_MODE fullBackupMode = backupMode == null ? null : backupMode.getFullBackupMode();
            BackupObjectStorage targetStorage = resolveTargetStorage(context);
            boolean incrementalWithFullBackups = targetStorage instanceof BackupRepository repository && repository.isIncrementalWithFullBackup();

            Pair<List<Savepoint>, List<Savepoint>> affected = collectAffectedSavepoints(sourceObject, incrementalWithFullBackups, fullBackup, context, request);
            List<Savepoint> toCopy = affected.getOne();
            if (toCopy.isEmpty()) {
                alerter.l7info(Options.prefixedBy(sourceObject), "services.tape.job.no.recovery.points");
                return RunJobObjectActionResponse.skipped();
            }
            RunJobObjectActionResponse response = RunJobObjectActionResponse.succeeded();
            // the step shows the sum of what the copies of its savepoints transferred
            AggregatedJobObjectRunListener aggregated = new AggregatedJobObjectRunListener(alerter, listener, toCopy.size());
            int done = 0;
            for (Savepoint savepoint : toCopy) {
                if (context.isStopped() || getStopListener().isStopped()) {
                    return RunJobObjectActionResponse.stopped();
                }
                LockContainer lock = lockSavepointForProcessing(job, sourceBo, savepoint);
                try {
                    if (lock != null && !lock.granted()) {
                        return RunJobObjectActionResponse.failed("savepoint is locked: " + lock.getFirstBlockingLockInfo()).setCanRetry(true);
                    }
                    response = doBeforeCreateSavepoint(request, savepoint);
                    if (!response.isOk()) {
                        return response;
                    }
                    String prevSpUuid = gr.readAndReturn(new ExecuteAndReturnClosure() {
                        @Override
                        @SuppressWarnings("unchecked")
                        public <T> T execute() {
                            BackupObject target = currentTarget(context);
                            return (T) (target == null ? null : target.getLastSavepointUuid());
                        }
                    });
                    response = createSavepoint(savepoint, context, aggregated, fullBackup, fullBackupMode, request, prevSpUuid,
                            savepoint.getInternalSavepointIdentifier(), false, incrementalWithFullBackups);
                    if (!response.isOk()) {
                        return response;
                    }
                } finally {
                    unLockResources(lock);
                }
                done++;
                int scale = listener.getProgressListener() != null && listener.getProgressListener().isHighPrecision() ? 10_000 : 100;
                listener.reportProgress(done * scale / toCopy.size());
            }
            doAfterCopySavepoints(request);
            return response;
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Copies one savepoint through the plugin: builds the backup copy job (source and target
     * storage, backup objects, transporters, the savepoint and the one it follows in the target),
     * calls the plugin and hands its result to doAfterJobResponse.
     *
     * @param prevSpUuid the savepoint of the target the copy follows, null for a new chain
     * @param crossTape  the copy goes on on another cartridge within the same copy (the transit
     *                   encryption of the previous cartridge is kept)
     */
    protected RunJobObjectActionResponse createSavepoint(Savepoint savepoint, JobObjectRunContext context, JobObjectRunListener listener,
            boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode, RunJobObjectActionRequest request, String prevSpUuid,
            String internalSpIdentifier, boolean crossTape, boolean isIncrementalWithFullBackups) throws Throwable {
        JobRunContext jobRunContext = context.getParentContext();
        Job job = context.getJob();
        SourceObject sourceObject = gr.reattach(context.getSourceObject());
        BackupObject sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        BackupObject targetItem = currentTarget(context);
        BackupObjectStorage sourceStorage = getSourceStorage(context);
        BackupObjectStorage targetStorage = resolveTargetStorage(context);
        String targetStorageVid = InventoryTypeService.toVid(targetStorage);
        SelectAndLockTransportersResponse transporters = context.getActionState(SelectAndLockTransportersResponse.class);
        TransporterHost sourceTransporter = transporters == null ? null : transporters.getSourceTransporter();
        TransporterHost targetTransporter = transporters == null ? null : transporters.getTargetTransporter();
        JobOptions options = job.getJobOptions();
        boolean copyAsFull = shouldUseSourceSavepointType(isIncrementalWithFullBackups, sourceStorage, targetStorage, options)
                ? savepoint.getType() == Savepoint.TYPE.FULL : fullBackup;

        BackupEncryptionInfo encryption = savepointEncryptionOptionsService.convertSavepointMetadata(savepoint, false);
        if (encryption == null) {
            encryption = new BackupEncryptionInfo();
        }
        prepareBackupEncryptionInfoForPluginCall(job, encryption, sourceItem, targetItem, sourceTransporter, targetTransporter, savepoint,
                copyAsFull, fullBackupMode, crossTape);

        doBeforeCallPlugin(context);

        BandwidthAllocationState bandwidth = context.getActionState(BandwidthAllocationState.class);
        BackupCopyJob pluginJob = new BackupCopyJob()
                .setName(job.getName())
                .setUuid(UUID.randomUUID().toString())
                .setJobStartDate(jobRunContext.getJobRunStatistics().getJobStarted())
                .setCustomState(sourceObject.getCustomState())
                .setSourceTransporter(sourceTransporter == null ? null : PluginDtoHelperService.toPluginType(gr, sourceTransporter))
                .setTargetTransporter(targetTransporter == null ? null : PluginDtoHelperService.toPluginType(gr, targetTransporter))
                .setSourceBackupDataStorage(toPluginStorage(sourceStorage))
                .setTargetBackupDataStorage(toPluginStorage(targetStorage))
                // on a cartridge the backup is named as the tape holds it; a copy to tape goes on with the backup on it
                .setSourceBackupObject(new JobObjectInfo(sourceStorage instanceof TapeCartridge source
                        ? recoveryTapeBackupJobService.getTapeBackupIdentifier(source, sourceItem, savepoint) : sourceItem.getUuid(), sourceItem.getName()))
                .setTargetBackupObject(targetStorage instanceof TapeCartridge target
                        ? new JobObjectInfo(recoveryTapeBackupJobService.getTapeBackupIdentifier(target, sourceItem, null), sourceItem.getName())
                        : targetItem == null ? null : new JobObjectInfo(targetItem.getUuid(), targetItem.getName()))
                .setSourceSavepointIdentifier(savepoint.getUuid())
                .setSourceSavepointMetadata(savepoint.getMetadata() == null ? null : savepoint.getMetadata().getBytes(StandardCharsets.UTF_8))
                .setPreviousTargetSavepointIdentifier(prevSpUuid)
                .setFullBackup(copyAsFull)
                .setBandwidthLimit(bandwidth == null ? null : bandwidth.getBandwidthLimit())
                .setBackupEncryptionInfo(encryption.isUseBackupEncryption() ? encryption : transitBackupEncryptionInfo);

        BasicAccountInfo accountInfo = BasicAccountInfo.create();
        String targetName = targetItem != null ? targetItem.getName() : sourceItem.getName();
        ExecuteJobRequest executeJobRequest = new ExecuteJobRequest()
                .setJob(pluginJob)
                .setJobProgressListener(new JobProgressListenerImpl(alerter, runAsService, sourceItem.getName(), targetName, accountInfo, listener))
                .setCustomStateListener(new JobCustomStateListenerImpl(alerter, runAsService, gr, sourceObject, accountInfo))
                .setJobStopListener(getPluginStopListener())
                .setLockService(new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(job),
                        tapeService.getLockReason(job), accountInfo))
                .setJobSavepointMetadataListener(new JobSavepointMetadataListenerImpl(alerter, integrationLocatorService, sourceItem.getHvType(),
                        CommonConstants.JobType.valueOf(job.getType().name())));

        HypervisorPluginHolder holder = jobRunContext.getActionState(HypervisorPluginHolder.class);
        JobService pluginJobService = holder == null ? null : holder.getJobService(sourceItem.getHvType());
        if (pluginJobService == null) {
            throw new JobRunnerException("no plugin job service for " + sourceItem.getHvType());
        }
        alerter.l7info(Options.prefixedBy(sourceObject, savepoint), "services.tape.job.action.run.sp", savepoint.getUuid(), copyAsFull);
        DateTime copyDate = DatetimeUtils.getCurrentDatetime();
        RunDataCopyResponse runDataCopyResponse = runDataCopyCall(new RunDataCopyRequest()
                .setSrcInfo(context.getSrcInfo())
                .setPluginRequest(executeJobRequest)
                .setPluginJobService(pluginJobService)
                .setContext(context));
        return doAfterJobResponse(context, runDataCopyResponse, savepoint, listener, copyAsFull, fullBackupMode, request, prevSpUuid,
                internalSpIdentifier, copyDate, isIncrementalWithFullBackups, targetStorageVid);
    }

    /**
     * The storage the copy writes to: the member picked for a federated target repository
     * (FederatedBackupCopyInitial), else the subclass's target storage.
     */
    private BackupObjectStorage resolveTargetStorage(JobObjectRunContext context) throws Throwable {
        FederatedBackupCopyState federated = context.getActionState(FederatedBackupCopyState.class);
        if (federated != null && federated.isTargetFederatedRepository() && federated.getTargetRepository() != null) {
            return gr.reattach(federated.getTargetRepository());
        }
        return getTargetStorage(context);
    }

    private BackupObject currentTarget(JobObjectRunContext context) {
        SourceObject sourceObject = gr.reattach(context.getSourceObject());
        return sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
    }

    /**
     * The storage as the plugin reaches it: a repository, or a cartridge in its tape device.
     */
    private PluginBackupDataStorage toPluginStorage(BackupObjectStorage storage) throws Exception {
        if (storage instanceof BackupRepository repository) {
            return PluginDtoHelperService.toPluginType(gr, repository, false);
        }
        if (storage instanceof TapeCartridge cartridge) {
            return recoveryTapeBackupJobService.getPluginBackupDataStorage(cartridge);
        }
        throw new JobRunnerException("unsupported backup storage: " + storage);
    }

    /**
     * The encryption the copies write with: the chain's keys go on while the copy is incremental,
     * a full copy starts with fresh keys from the job's encryption password, if it names one.
     */
    protected BackupEncryptionInfo buildTransitBackupEncryptionInfo(JobOptions jobOptions, BackupObject targetItem, BackupEncryptionInfo previous,
            boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode) {
        if (!fullBackup && targetItem != null && previous != null && previous.isUseBackupEncryption()) {
            return previous;
        }
        BackupEncryptionInfo info = jobOptions.getEncryptionPasswordId() == null ? null
                : savepointEncryptionOptionsService.createSavepointEncryptionInfo(jobOptions.getEncryptionPasswordId());
        if (info != null) {
            info.setUseBackupEncryption(true);
        }
        return info;
    }

    // ------------------------------------------------------------------------------------------
    // tape helpers

    protected TapeCartridgeExecutionOrderState getTapeJobState(JobObjectRunContext context) {
        return context.getParentContext().getActionState(TapeCartridgeExecutionOrderState.class);
    }

    protected TapeDeviceJobServiceIntegration getTapeDeviceIntegration(TapeCartridge cartridge) throws Exception {
        return tapeService.getTapeDeviceJobServiceIntegration(tapeService.getTapeDeviceByAssignedCartridge(cartridge));
    }

    /**
     * The outcome of a tape read or write activity for the action's result.
     */
    protected AbstractTapeJobEvent.TYPE convertJobResponseToEventType(RunJobObjectActionResponse response) {
        if (response.isOk()) {
            return AbstractTapeJobEvent.TYPE.OK;
        }
        return response.isStopped() ? AbstractTapeJobEvent.TYPE.STOPPED : AbstractTapeJobEvent.TYPE.FAILED;
    }

    /**
     * How long the savepoints the job writes stay immutable: the job's immutable period (days),
     * in minutes; null when the job keeps none.
     */
    protected Integer getKeepImmutableSavepointCountInMinutes(JobRunContext jobRunContext) {
        JobOptions options = jobRunContext.getJob().getJobOptions();
        Integer days = options == null ? null : options.getKeepImmutableCount();
        return days == null || days <= 0 ? null : days * 24 * 60;
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 100;
    }
}
