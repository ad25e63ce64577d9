/*
 * Builds the per-source-object action lists for Hyper-V backup runs and registers itself for the
 * backup job type and the Hyper-V type at startup. Only the RUN action type is handled; any other
 * type throws FeatureNotSupportedException. For RUN, the main list runs in this order: repository
 * selection, preconditions and locking, transporter selection, source VM preparation, data copy,
 * Exchange and SQL log truncation, file indexing and savepoint policy. Three VM verification
 * actions are then appended. The post list reuses the transporter, repository and data copy
 * instances from the main run.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.springframework.stereotype.Component;

@Component("HypervBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the container's bean for this name as a job object strategy for backup jobs.
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.HYPERV, (JobObjectRunStrategy) this.beanFactory.getBean(this.beanName));
    }

    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        if (actionType == JobObjectRunStrategy.ACTION_TYPE.RUN) {
            EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

            // These three are kept in variables because the same instances are added to the post
            // list below.
            JobObjectAction selectAndLockTransporters = create(type, "HypervSelectAndLockTransporters");
            JobObjectAction backupDataCopy = create(type, "HypervBackupDataCopy");
            SupportsMainJoRun backupLockResources = (SupportsMainJoRun) create(type, "BackupLockResources");
            JobObjectAction selectTargetRepository = create(type, "SelectTargetBackupRepository");
            // The list must accept the add calls made below. The two truncation actions are tagged
            // with their own log-truncation activities rather than BACKUP.
            List<SupportsMainJoRun> runActions = CollectionUtils.arlm(new SupportsMainJoRun[]{
                    (SupportsMainJoRun) selectTargetRepository,             //BACKUP
                    (SupportsMainJoRun) create(type, "BackupEnforcePreconditionsBeforeLock"),
                    backupLockResources,
                    (SupportsMainJoRun) create(type, "RefreshJobObjectResources"),
                    (SupportsMainJoRun) create(type, "HypervBackupEnforcePreconditionsAfterLock"),
                    (SupportsMainJoRun) create(type, "HypervSelectDifferentialMode"),
                    (SupportsMainJoRun) selectAndLockTransporters,
                    (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                    (SupportsMainJoRun) create(type, "HypervRemoveSourceVmTemporarySnapshots"),
                    (SupportsMainJoRun) create(type, "PrepareSourceVm"),
                    (SupportsMainJoRun) create(type, "PreTruncateExchangeLogs"),
                    (SupportsMainJoRun) create(type, "SelectBackupMode"),
                    (SupportsMainJoRun) create(type, "FileIndexingStartAction"),
                    (SupportsMainJoRun) backupDataCopy,
                    (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                    (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
                    (SupportsMainJoRun) create(type, "FileIndexingFinishAction"),
                    (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")});
            // The verification actions are appended in every case, after the savepoint policy
            // action, and tagged with the VM verification activity. Their order is: lock
            // verification resources, copy the verification data, then verify.
            EventConstants.ACTIVITY vmVerificationType = EventConstants.ACTIVITY.VM_VERIFICATION;
            runActions.add((SupportsMainJoRun) create(vmVerificationType, "HypervLockVmVerificationResources"));
            runActions.add((SupportsMainJoRun) create(vmVerificationType, "HypervVmVerificationDataCopy"));
            runActions.add((SupportsMainJoRun) create(vmVerificationType, "HypervBackupVmVerification"));
            // Post actions in order: transporters, target repository, then data copy, each being
            // the instance already used in the main list.
            return new GetJobObjectActionsResponse(
                    runActions,
                    CollectionUtils.arl(new SupportsPostJoRun[]{
                            (SupportsPostJoRun) selectAndLockTransporters,
                            (SupportsPostJoRun) selectTargetRepository,
                            (SupportsPostJoRun) backupDataCopy}));
        } else {
            // Any action type other than RUN, including null, ends up here.
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
    }
}
