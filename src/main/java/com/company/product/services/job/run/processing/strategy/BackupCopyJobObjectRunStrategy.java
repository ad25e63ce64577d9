/*
 * Builds the per-job-object action lists of a backup copy job and, at startup, registers itself
 * with the job runner under BACKUP_COPY for each hypervisor type. getJobObjectActions accepts only
 * RUN. It chooses the tape or repository data copy, then builds the main-run list: lock and
 * precondition steps, optional tape ordering, bandwidth and backup mode, the data copy, and for
 * repository targets the savepoint policy and hypervisor-specific verification. The same data copy
 * instance is the only post-run action.
 */
package com.company.product.services.job.run.processing.strategy;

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

/**
 * Per-job-object workflow of a backup copy job: copies the backup object's savepoints from the
 * source repository to the target repository or tape. Backup copy does not depend on the
 * hypervisor of the backups, so the strategy is registered for every hypervisor type.
 */
@Component("BackupCopyJobObjectRunStrategy")
public class BackupCopyJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // The bean is fetched from the factory instead of using this, so the runner holds the
        // container's bean, with whatever proxy wraps it.
        JobObjectRunStrategy self = (JobObjectRunStrategy) beanFactory.getBean(beanName);
        for (CommonConstants.HvType hvType : CommonConstants.HvType.values()) {
            jobRunnerService.register(Job.TYPE.BACKUP_COPY, hvType, self);
        }
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        // Any action type other than RUN, for example a post-only request, ends in
        // FeatureNotSupportedException.
        if (actionType != ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP_COPY;
        boolean toTape = context.getJob().isBackupCopyToTape();

        // Created once and placed in both lists, so the post run reaches the same instance that
        // ran the copy and its state.
        JobObjectAction dataCopy = create(type, toTape ? "BackupCopyToTapeDataCopy" : "BackupCopyDataCopy");

        // The list must accept the add calls below. Order matters: the preconditions are checked
        // before and after the resource lock.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(new SupportsMainJoRun[]{
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "BackupCopyLockResources"),
                (SupportsMainJoRun) create(type, "BackupCopyEnforcePreconditionsAfterLock")
        });
        // (SelectTargetBackupRepository picks a federated member for backups only: it refuses backup copies)
        if (toTape) {
            // Only copies to tape get an execution-order step, placed after the lock and before
            // bandwidth allocation.
            runActions.add((SupportsMainJoRun) create(type, "RunJobObjectExecutionOrder"));
        }
        runActions.add((SupportsMainJoRun) create(type, "AllocateBandwidth"));
        runActions.add((SupportsMainJoRun) create(type, "SelectBackupMode"));
        runActions.add((SupportsMainJoRun) dataCopy);
        // Savepoint policy is applied only on a repository target; tape copies skip it.
        if (!toTape) {
            runActions.add((SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject"));
        }
        // the copies are verified as the backups are: a VM booted from the copied recovery point, after the copy
        String[] verification = toTape ? new String[0] : switch (context.getJob().getHvType()) {
            case VMWARE -> new String[]{"VmwareCheckTargetHostLicense", "VmwareLockVmVerificationResources", "VmwareVmVerificationDataCopy",
                    "VmwareBackupVmVerification"};
            case PROXMOX -> new String[]{"ProxmoxLockVmVerificationResources", "ProxmoxVmVerificationDataCopy", "ProxmoxBackupVmVerification"};
            case HYPERV -> new String[]{"HypervLockVmVerificationResources", "HypervVmVerificationDataCopy", "HypervBackupVmVerification"};
            default -> new String[0];
        };
        for (String action : verification) {
            // Verification actions report under VM_VERIFICATION rather than BACKUP_COPY.
            runActions.add((SupportsMainJoRun) create(EventConstants.ACTIVITY.VM_VERIFICATION, action));
        }

        List<SupportsPostJoRun> postActions = CollectionUtils.arlm(new SupportsPostJoRun[]{(SupportsPostJoRun) dataCopy});
        return new GetJobObjectActionsResponse(runActions, postActions);
    }
}
