/*
 * Chooses the actions a job object runs when a backup is recovered from tape, and handles skipped
 * objects and waiting responses for tape jobs. getJobObjectActions accepts only RUN and branches
 * on the job: recovery to a repository gets a fixed chain built here, recovery to a VM is left to
 * subclasses, and any other job is rejected. The repository chain has nine main-run actions and
 * two post-run actions, and the data copy and execution order actions are the same objects in both
 * lists. When a tape-related job skips an object, the object is removed from the run's cartridge
 * execution order state and an info alert is written.
 */
package com.company.product.services.job.run.processing.strategy.jobObject.tape;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.tape.TapeCartridgeExecutionOrderState;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.text.MessageFormat;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Job object processing for recovery from tape
 */
public abstract class AbstractRecoveryFromTapeJobObjectRunStrategy extends AbstractJobObjectRunStrategy {
    /**
     * Job alerter, used both for the skip message and for reporting any failure while building
     * that message.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter             alerter;
    @Autowired
    protected IntegrationLocatorService   integrationLocatorService;
    /**
     * Resolver handed to InventoryUtils to load the job object and the backup object by their
     * vids.
     */
    @Autowired
    protected GenericResolver             gr;

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        // Any action type other than RUN throws before the job is looked at.
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        // The repository check runs first, so a job for which both recovery flags are true gets
        // the repository chain.
        if (context.getJob().isRecoveryTapeBackupToRepository()) {
            return getRecoveryFromTapeToRepoJobObjectActions();
        }
        if (context.getJob().isRecoveryTapeBackupToVm()) {
            return getRecoveryFromTapeToVmJobObjectActions();
        }
        // Reached when neither recovery target matches; the message carries the job type and
        // target storage type so the rejected combination shows up in logs.
        throw new FeatureNotSupportedException(MessageFormat.format("unsupported job type: {0}, target storage type: {1}",
                context.getJob().getType(), context.getJob().getTargetStorageType()));
    }

    /*
            Recovery from tape to repo
        */
    public GetJobObjectActionsResponse getRecoveryFromTapeToRepoJobObjectActions() {
        // Every action in this chain is created for this one activity.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_REPO;

        // These two actions are kept in variables because each goes into both the main-run and the
        // post-run list, so the same instance serves both phases.
        JobObjectAction recoveryBackupFromTapeDataCopy = create(type, "RecoveryBackupFromTapeDataCopy");
        JobObjectAction runJobObjectExecutionOrder = create(type, "RunJobObjectExecutionOrder");

        // The list keeps this order: target check, initial federated copy, preconditions before
        // the lock, resource lock, preconditions after the lock, execution order, bandwidth,
        // backup mode, and the data copy last. Each cast assumes create returned an object
        // implementing SupportsMainJoRun; otherwise a ClassCastException is thrown here.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(new SupportsMainJoRun[]{
                (SupportsMainJoRun) create(type, "CheckTargetExisting"),
                (SupportsMainJoRun) create(type, "FederatedBackupCopyInitial"),
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "RecoveryBackupFromTapeLockResources"),
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) runJobObjectExecutionOrder,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                (SupportsMainJoRun) recoveryBackupFromTapeDataCopy
        });

        // The data copy comes before the execution order here, the reverse of their order in the
        // main-run list.
        List<SupportsPostJoRun> finishActions = CollectionUtils.arl(new SupportsPostJoRun[]{
                (SupportsPostJoRun) recoveryBackupFromTapeDataCopy,
                (SupportsPostJoRun) runJobObjectExecutionOrder
        });

        return new GetJobObjectActionsResponse(
                runActions,
                finishActions
        );
    }

    /*
       Recovery from tape to VM
    */
    protected abstract GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions();

    @Override
    public void onProcessingSkipped(JobRunContext jobRunContext, String jobObjectVid, SourceObjectInfo srcInfo, JobExecutionStep.STATE newStepState) {
        // for tape related jobs: drop the skipped object from the cartridge execution order and log the skip
        if (jobRunContext.getJob().isTapeBackupRelated()) {
            // The cartridge order lives in the run-level context, and the removal happens before
            // the try, so it is done even if the alert below fails.
            TapeCartridgeExecutionOrderState tapeCartridgeState = jobRunContext.getActionState(TapeCartridgeExecutionOrderState.class);
            // Removal is keyed by the source backup object's vid, not by jobObjectVid.
            tapeCartridgeState.remove(srcInfo.getVid());
            try {
                Job job = jobRunContext.getJob();
                // Both lookups cast the inventory result; a wrong type or a failed lookup throws
                // and is caught below.
                SourceObject jobObject = (SourceObject)InventoryUtils.get(gr, jobObjectVid);
                BackupObject backupObject = (BackupObject)InventoryUtils.get(gr, srcInfo.getVid());
                // The alert is prefixed with the job, job object and backup object; its arguments
                // are the skipped object's entry and the order as it stands after the removal.
                alerter.l7info(Options.prefixedBy(new Identifiable[]{job, jobObject, backupObject}), "services.tape.jo.execution.order.skip", new Object[]{tapeCartridgeState.toStringJobObject(jobObject), tapeCartridgeState.toStringJobObjects()});
            } catch (Exception e) {
                // Failures are only reported, so a problem building the alert never stops the
                // skip.
                alerter.error(e);
            }
        }
    }

    /**
     * Only tape-related jobs retry on a waiting response; all others get false, never null.
     */
    @Override
    public Boolean shouldRetryOnWaitingResponse(JobObjectRunContext jobObjectRunContext) {
        return jobObjectRunContext.getJob().isTapeBackupRelated();
    }
}
