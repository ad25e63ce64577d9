/*
 * Decides for each job object whether the coming backup is full or incremental, and which full
 * backup mode applies, based on the kind of target storage. run reattaches the job and source
 * object, rejects unsupported job types and tape recovery jobs that do not target a repository,
 * resolves the target storage and dispatches to the repository or tape branch. The chosen
 * SelectBackupModeResponse is logged. It raises an EventBecr001 notification when flagged as
 * forced by an encryption change and is stored as action state on the job-object context. Its
 * full-backup flag is written to the job execution step, whose returned instance replaces the one
 * in the context. Unlike the failover lock and precondition actions, any failure here is marked
 * not retryable.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.storage.StorageType;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.executionStep.model.LogicalStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr001;
import com.company.product.services.job.run.processing.action.jobObject.federated.FederatedBackupState;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeService;
import com.company.product.services.job.run.processing.service.backupMode.SelectBackupModeServiceException;
import com.company.product.services.job.run.processing.service.backupMode.call.SelectBackupModeResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(SelectBackupMode.BEAN_NAME)
@Scope("prototype")
public class SelectBackupMode
        extends AbstractJobObjectAction
            implements SupportsMainJoRun {

    public static final String BEAN_NAME = "SelectBackupMode";

    /**
     * Makes the full-backup decision for both branches and supplies the last full backup time for
     * tape.
     */
    @Autowired
    private SelectBackupModeService selectBackupModeService;
    /**
     * Records the chosen full or incremental type on the job execution step.
     */
    @Autowired
    private JobExecutionStepService jobExecutionStepService;

    /**
     * Tape recovery types pass this check, but the guard after it lets only their to-repository
     * variant proceed.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.BACKUP,
            Job.TYPE.BACKUP_COPY,
            Job.TYPE.RECOVERY_VMS_FROM_TAPE,
            Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE,
            Job.TYPE.FILE_LEVEL
    );

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            JobRunContext jobRunContext = request.getParentContext();
            // The reattached instances, not the ones held in the context, are used for the rest of
            // the run.
            Job job = gr.reattach(jobObjectRunContext.getJob());
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            // The thrown JobRunnerException lands in the catch and yields a non-retryable failure.
            if (job.isRecoveryTapeBackup() && !job.isRecoveryTapeBackupToRepository()) {
                throw new JobRunnerException(Lang.get("services.jobrunner.jo.action.job.not.supported"));
            }

            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

            // The inventory type of the target storage selects the branch; anything other than a
            // BackupRepository or a TargetTapeBackupStorage raises FeatureNotSupportedException.
            StorageType targetStorageType = (StorageType) InventoryUtils.getExisting(gr, getTargetStorageVid(jobObjectRunContext));
            SelectBackupModeResponse response;
            if (targetStorageType instanceof BackupRepository) {
                response = selectBackupModeForRepository(job,
                                                         sourceObject,
                                                         (BackupRepository) targetStorageType,
                                                         jobRunContext.getJobExecutionId(),
                                                         jobRunContext.getJobRunStatistics().getJobStarted(),
                                                         jobObjectRunContext);
            } else if (targetStorageType instanceof TargetTapeBackupStorage) {
                response = selectBackupModeForTape(job,
                                                   sourceObject,
                                                   jobRunContext.getJobExecutionId(),
                                                   jobRunContext.getJobRunStatistics().getJobStarted());
            } else {
                throw new FeatureNotSupportedException("target storage is not supported");
            }

            alerter.l7info("services.jobrunner.jo.action.backup.mode.selected", response.toString());
            // The notification needs the live source item, resolved from the source VID, and a
            // description of it.
            if (response.isForcedByEncryptionChange()) {
                notification(new EventBecr001(job,
                                              (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid()),
                                              describe(job, sourceObject.getSourceVid())));
            }
            // Stored in the same action state store from which isForcedRunFullActiveMode reads
            // FederatedBackupState by class.
            jobObjectRunContext.addActionState(response);
            // The service returns a step instance, and the context is pointed at that instance
            // rather than keeping the old one.
            JobExecutionStep jes =
                    jobExecutionStepService.updateLastRunBackupType(jobObjectRunContext.getJobExecutionStep(),
                                                                    response.isFullBackup());
            jobObjectRunContext.setJobExecutionStep(jes);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Not retryable, so repeating this action after a failure is left to the caller's
            // handling of a non-retryable response.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * fullBackup defaults to true and the mode is always ACTIVE. Example: with no target VID, or
     * with no recorded last full backup, the result is (true, ACTIVE). If a prior full exists and
     * the service picks incremental, the result is (false, ACTIVE).
     */
    private SelectBackupModeResponse selectBackupModeForTape(Job job,
                                                             SourceObject sourceObject,
                                                             Long jobExecutionId,
                                                             DateTime jobStarted) throws SelectBackupModeServiceException {
        SelectBackupModeResponse response;
        // tape targets always report the active full backup mode
        JobConstants.FULL_BACKUP_MODE fullBackupMode = JobConstants.FULL_BACKUP_MODE.ACTIVE;
        boolean fullBackup = true;

        if (sourceObject.getTargetVid() != null) {
            DateTime lastFullBackupCreated = selectBackupModeService.getLastFullBackupCreated(sourceObject.getTargetVid());
            if (lastFullBackupCreated != null) {
                // Only the full-backup flag of the service response is kept; its mode is replaced
                // by ACTIVE in the new response below.
                response = selectBackupModeService.doSelectFullBackupMode(jobExecutionId, job, sourceObject, jobStarted, false);
                fullBackup = response.isFullBackup();
            }
        }

        response = new SelectBackupModeResponse(fullBackup, fullBackupMode);
        return response;
    }

    private SelectBackupModeResponse selectBackupModeForRepository(Job job,
                                                                   SourceObject sourceObject,
                                                                   BackupRepository targetStorageType,
                                                                   Long jobExecutionId,
                                                                   DateTime jobStarted,
                                                                   JobObjectRunContext jobObjectRunContext) throws SelectBackupModeServiceException {
        // The federated override is checked before the storage type, so it wins even on
        // forever-incremental or SaaS repositories.
        SelectBackupModeResponse response;
        if (isForcedRunFullActiveMode(jobObjectRunContext)) {
            alerter.l7info("services.jobrunner.jo.action.backup.mode.force.full.active");
            // Returns (true, ACTIVE) without asking the service.
            return new SelectBackupModeResponse(true, JobConstants.FULL_BACKUP_MODE.ACTIVE);
        }

        switch (targetStorageType.getDataStorageType()) {
            // These storage types never get a full backup here, and the mode is left null.
            case FOREVER_INCREMENTAL:
            case SAAS_REPOSITORY:
                alerter.l7info("services.jobrunner.jo.action.backup.mode.skip");
                response = new SelectBackupModeResponse(false, null);
                break;
            case INCREMENTAL_WITH_FULL_BACKUPS:
                response = selectBackupModeService.doSelectFullBackupMode(jobExecutionId, job, sourceObject, jobStarted, false);
                // Tape recovery into a repository with an existing target keeps the service's flag
                // but forces SYNTHETIC. Example: if the service returns (true, ACTIVE), the result
                // becomes (true, SYNTHETIC).
                if (job.isRecoveryTapeBackupToRepository() && sourceObject.getTargetVid() != null) {
                    JobConstants.FULL_BACKUP_MODE fullBackupMode = JobConstants.FULL_BACKUP_MODE.SYNTHETIC;
                    response = new SelectBackupModeResponse(response.isFullBackup(), fullBackupMode);
                }
                break;
            default:
                // Any other data storage type ends in the run catch as a non-retryable failure.
                throw new FeatureNotSupportedException("Unsupported repository data storage type: " + targetStorageType.getDataStorageType());
        }
        return response;
    }

    @Override
    public LogicalStep.STEP getStartLogicalStep(int mainRunCounter, Job.TYPE jobType) {
        // Always DATA_TRANSFER, whatever the main-run counter or job type.
        return LogicalStep.STEP.DATA_TRANSFER;
    }

    private boolean isForcedRunFullActiveMode(JobObjectRunContext jobObjectRunContext) {
        FederatedBackupState federatedBackupState = jobObjectRunContext.getActionState(FederatedBackupState.class);
        // False when no FederatedBackupState has been stored on the context.
        return federatedBackupState != null && federatedBackupState.isChangeTargetMember();
    }
}
