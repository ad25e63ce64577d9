package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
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
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.tape.AbstractTapeBackupCopyDataCopy;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Data copy of a backup copy job to a repository: the savepoints of the source backup object that its copy in the
 * target repository lacks are copied through the plugin's backup copy job, oldest first, each under a shared lock of
 * the source savepoint; each copied savepoint is recorded in the target backup object (which the first copy creates).
 * A copy to tape goes through the tape actions of the tape backup copy and is not run here.
 */
@Component(BackupCopyDataCopy.BEAN_NAME)
@Scope("prototype")
public class BackupCopyDataCopy extends AbstractTapeBackupCopyDataCopy {

    public static final String BEAN_NAME = "BackupCopyDataCopy";

    @org.springframework.beans.factory.annotation.Autowired
    private com.company.product.services.backup.object.BackupObjectService backupObjectService;

    @Override
    protected void assertSupportedJob(Job job) throws JobRunnerException {
        if (!job.isBackupCopyJob() || job.isBackupCopyToTape()) {
            throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
        }
    }

    /**
     * A target that keeps full backups beside the increments takes each savepoint as the source has it (a full one
     * stays full), unless the job sets when to run full backups; a forever-incremental target follows the backup mode
     * the job selected.
     */
    @Override
    protected boolean shouldUseSourceSavepointType(boolean isTargetIncrementalWithFullBackups, BackupObjectStorage sourceStorage,
            BackupObjectStorage targetStorage, JobOptions jobOptions) {
        return isTargetIncrementalWithFullBackups && (jobOptions == null || jobOptions.getFullBackupRunSettingsType() == null);
    }

    @Override
    protected LockContainer lockSavepointForProcessing(Job job, BackupObject sourceBo, Savepoint savepoint) {
        return lockService.lock(CollectionUtils.arl(LockRequest.shared(savepoint, LockOwner.create(job), true,
                LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN)), null);
    }

    @Override
    protected void unLockResources(LockContainer lockContainer) {
        lockService.unlock(lockContainer);
    }

    /**
     * The source savepoints whose copy the target backup object does not hold yet (matched by their internal
     * identifier, else their uuid), oldest first; of the newest one only when the job copies the latest only. Nothing
     * is removed here: the target's retention is applied apart.
     */
    @Override
    public Pair<List<Savepoint>, List<Savepoint>> collectAffectedSavepoints(SourceObject jobObject, boolean isIncrementalWithFullBackups,
            boolean fullBackup, JobObjectRunContext jobObjectRunContext, RunJobObjectActionRequest request) throws Exception {
        SourceObject sourceObject = gr.reattach(jobObject);
        BackupObject source = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        BackupObject target = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
        Set<String> copied = new HashSet<>();
        if (target != null) {
            // the run holds no session: the savepoints are read, not taken from the backup's lazy list
            for (Savepoint sp : backupObjectService.getSavepoints(target)) {
                copied.add(identifier(sp));
            }
        }
        List<Savepoint> toCopy = new ArrayList<>(backupObjectService.getSavepoints(source));
        toCopy.sort(Comparator.comparing(Savepoint::getCreated, Comparator.nullsFirst(Comparator.naturalOrder())));
        if (jobObjectRunContext.getParentContext().isCopyOneLatestOnly() && !toCopy.isEmpty()) {
            // only the newest savepoint is copied
            toCopy = toCopy.subList(toCopy.size() - 1, toCopy.size());
        }
        // a point older than the newest one the target holds was copied before (the copy's retention may have removed it since)
        int newestCopied = -1;
        for (int i = 0; i < toCopy.size(); i++) {
            newestCopied = copied.contains(identifier(toCopy.get(i))) ? i : newestCopied;
        }
        toCopy = new ArrayList<>(toCopy.subList(newestCopied + 1, toCopy.size()));
        return new ImmutablePair<>(toCopy, new ArrayList<>());
    }

    private static String identifier(Savepoint sp) {
        return sp.getInternalSavepointIdentifier() != null ? sp.getInternalSavepointIdentifier() : sp.getUuid();
    }

    /**
     * The repository that holds the source backup object.
     */
    @Override
    protected BackupObjectStorage getSourceStorage(JobObjectRunContext jobObjectRunContext) throws Throwable {
        BackupObject source = InventoryUtils.getExisting(gr, jobObjectRunContext.getSourceObject().getSourceVid());
        if (source.getRepository() == null) {
            throw new JobRunnerException(Lang.get("services.inventory.cannot.find", source.getName()));
        }
        return gr.reattach(source.getRepository());
    }

    @Override
    protected BackupObjectStorage getTargetStorage(JobObjectRunContext jobObjectRunContext) throws Throwable {
        return InventoryUtils.getExisting(gr, jobObjectRunContext.getSourceObject().getTargetStorageVid());
    }

    /**
     * Before the first savepoint: unless another action chose them, the copy runs on the transporters that serve the
     * source and the target repository.
     */
    @Override
    protected RunJobObjectActionResponse doBeforeCreateSavepoint(RunJobObjectActionRequest request, Savepoint sourceSavepoint) throws Throwable {
        JobObjectRunContext context = request.getContext();
        if (context.getActionState(SelectAndLockTransportersResponse.class) == null) {
            TransporterHost source = transporterOf(getSourceStorage(context));
            TransporterHost target = transporterOf(getTargetStorage(context));
            if (source == null || target == null) {
                return RunJobObjectActionResponse.failed().setCanRetry(true).setReason(Lang.toKey("services.jobrunner.jo.action.vm.selecting.transporters.reason"));
            }
            context.addActionState(SelectAndLockTransportersResponse.success(source, target, null, null, null));
            request.getJobObjectRunListener().reportUsedTransporters(source, target);
        }
        return RunJobObjectActionResponse.succeeded();
    }

    private TransporterHost transporterOf(BackupObjectStorage storage) {
        return storage instanceof BackupRepository repository && repository.getTransporterHost() != null
                ? gr.reattach(repository.getTransporterHost()) : null;
    }

    /**
     * A finished (or stopped) copy is recorded in the target backup object; a failure keeps the plugin's reason.
     */
    @Override
    protected RunJobObjectActionResponse doAfterJobResponse(JobObjectRunContext jobObjectRunContext, RunDataCopyResponse runDataCopyResponse,
            Savepoint savepoint, JobObjectRunListener jobObjectRunListener, boolean fullBackup, JobConstants.FULL_BACKUP_MODE fullBackupMode,
            RunJobObjectActionRequest runJobObjectActionRequest, String prevSpUuid, String internalSpIdentifier, DateTime copyDate,
            boolean isIncrementalWithFullBackups, String targetStorageVid) throws Throwable {
        RunJobObjectActionResponse response = createResponse(runDataCopyResponse);
        SourceObject sourceObject = jobObjectRunContext.getSourceObject();
        if (response.isOk() || response.isStopped()) {
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            JobExecution jobExecution = gr.get(JobExecution.class, jobRunContext.getJobExecutionId());
            BackupObject target = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
            String targetVid = dataCopyProcessingService.analyzeBackupObjectTarget(runDataCopyResponse, sourceObject, jobObjectRunContext.getSrcInfo(),
                    response.isStopped(), target, jobObjectRunContext.getJobExecutionStep(), (BackupCopyJob) getLastPluginJob(),
                    jobExecution == null || jobExecution.getSummary() == null ? null : jobExecution.getSummary().getScheduleName(),
                    getKeepImmutableSavepointCountInMinutes(jobRunContext), targetStorageVid);
            if (targetVid != null) {
                jobObjectRunContext.setBackupTargetVid(targetVid);
            }
        } else {
            alerter.info(Options.prefixedBy(sourceObject, savepoint), "backup copy of savepoint " + savepoint.getUuid() + " failed: " + response.getReason());
        }
        return response;
    }

    /**
     * An encrypted source is copied with its own encryption (re-encrypted when the target chain has its backup id);
     * one that needs its password cannot be copied. A plain source is encrypted in transit when the job asks for it.
     */
    @Override
    protected void prepareBackupEncryptionInfoForPluginCall(Job job, BackupEncryptionInfo backupEncryptionInfo, BackupObject sourceItem,
            BackupObject targetItem, TransporterHost sourceTransporter, TransporterHost targetTransporter, Savepoint savepoint, boolean fullBackup,
            JobConstants.FULL_BACKUP_MODE fullBackupMode, boolean crossTape) throws Exception {
        JobOptions jobOptions = job.getJobOptions();
        boolean encrypted = false;
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            if (backupEncryptionInfo.isNeedPassword()) {
                alarm(new EventBecr002(job, sourceItem, describe(job, null)));
                throw new JobRunnerException("Feature does not support");
            }
            backupEncryptionInfo.setHasEncryptedSource(true);
            backupEncryptionInfo.setEncryptionMode(backupEncryptionInfo.getBackupId() != null
                    ? JobConstants.BACKUP_ENCRYPTION.SOURCE_RE_ENCRYPTION : JobConstants.BACKUP_ENCRYPTION.SOURCE_ENCRYPTION);
            encrypted = true;
        } else if (jobOptions != null && jobOptions.isUseBackupEncryption()) {
            transitBackupEncryptionInfo = buildTransitBackupEncryptionInfo(jobOptions, targetItem, transitBackupEncryptionInfo, fullBackup, fullBackupMode);
            encrypted = true;
        }
        if (encrypted) {
            validateCompatibleTransporter(job, sourceItem, sourceTransporter, targetTransporter);
        }
    }
}
