/*
 * Chooses the job-level workflow of a tape recovery job from the job's target and builds it. The
 * repository workflow is built here as an ordered main-run list and an ordered post-run list of
 * actions that all report under one activity. The VM workflow comes from each subclass. A job that
 * targets neither fails with FeatureNotSupportedException.
 */
package com.company.product.services.job.run.processing.strategy.job.tape;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;

/**
 * Job-level workflow of a recovery from tape: to a backup repository (the same for every
 * hypervisor) or to VMs (supplied by the hypervisor's strategy).
 */
public abstract class AbstractRecoveryFromTapeJobRunStrategy extends AbstractJobRunStrategy {

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        // The repository target is tested first, so a job for which both checks held would get the
        // repository workflow.
        if (context.getJob().isRecoveryTapeBackupToRepository()) {
            return getRecoveryFromTapeToRepoJobActions();
        }
        if (context.getJob().isRecoveryTapeBackupToVm()) {
            return getRecoveryFromTapeToVmJobActions();
        }
        // Any other target fails the run with a message that names the job type and the target
        // storage type.
        throw new FeatureNotSupportedException(MessageFormat.format("unsupported job type: {0}, target storage type: {1}",
                context.getJob().getType(), context.getJob().getTargetStorageType()));
    }

    /**
     * Recovery of backups from tape cartridges into a backup repository.
     */
    public GetJobActionsResponse getRecoveryFromTapeToRepoJobActions() {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;
        // These four actions are kept in variables because the same objects are listed in both
        // phases. Each is cast once for the main run and once for the post run, so its bean must
        // implement both SupportsMainRun and SupportsPostRun, else building the response throws
        // ClassCastException.
        JobAction lockJob = create(type, "LockJob");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        // LockJob comes first in the main run and again near the end of the post run, after
        // SendJobReport; RunExecutionSteps closes the main run and ApplySaveSlot closes the post
        // run. Actions created inline appear in only one of the two lists.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "CreateTapeCartridgeExecutionOrder"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")),
                CollectionUtils.arl(
                        (SupportsPostRun) create(type, "ApplyJobEditChanges"),
                        (SupportsPostRun) create(type, "EjectTapeCartridge"),
                        (SupportsPostRun) create(type, "UnlockTapeResources"),
                        (SupportsPostRun) create(type, "ManageJobTransporterLoad"),
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")));
    }

    /**
     * Recovery of VMs from backups on tape cartridges, per hypervisor.
     */
    public abstract GetJobActionsResponse getRecoveryFromTapeToVmJobActions();
}
