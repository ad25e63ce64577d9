/*
 * Builds the per-object action lists for a Proxmox VE backup run: a main list that runs the backup
 * and then the VM verification in order, and a post list. Action instances are created once per
 * call, and the same objects are placed in both lists where they need a post-run step. Any action
 * type other than RUN is refused.
 */
package com.company.product.hypervisors.proxmox.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.BackupEnforcePreconditions;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.SelectAndLockTransporters;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy.BackupDataCopy;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy.VmVerificationDataCopy;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification.BackupVmVerification;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.vmVerification.LockVmVerificationResources;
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

import org.springframework.stereotype.Component;

/**
 * Per-object plan of a Proxmox VE VM backup, registered for BACKUP: target repository, preconditions and locks,
 * transporters and bandwidth, the source VM's preparation, backup mode, the data copy, the guest's log truncation,
 * the savepoint policy and the verification of a VM booted from the new recovery point.
 */
@Component("ProxmoxBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * The bean is fetched from the factory by its own name and registered instead of this, under
     * the pair BACKUP and PROXMOX.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.PROXMOX, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE action, SourceObject jobObject, JobRunContext jobRunContext) {
        // Only RUN is handled. Any other action type throws before any action is created.
        if (action != ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + action);
        }
        // BACKUP is the activity for most steps. The two log truncations and the three
        // verification steps get their own activities.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

        // Transporter selection, target repository selection and the data copy run again in post-run as the same
        // instances.
        JobObjectAction selectAndLockTransporters = create(type, SelectAndLockTransporters.BEAN_NAME);
        JobObjectAction backupDataCopy = create(type, BackupDataCopy.BEAN_NAME);
        JobObjectAction selectTargetRepository = create(type, "SelectTargetBackupRepository");
        // The verification runs in three steps: lock the target node, boot the VM, then verify it.
        // The boot sets the context's skip flag on any failure, so the verification after it can
        // skip. The post list runs the transporters, then the target repository, then the data
        // copy.
        return new GetJobObjectActionsResponse(
                CollectionUtils.arlm(
                        (SupportsMainJoRun) selectTargetRepository,
                        (SupportsMainJoRun) create(type, "BackupEnforcePreconditionsBeforeLock"),
                        (SupportsMainJoRun) create(type, "BackupLockResources"),
                        (SupportsMainJoRun) create(type, "RefreshJobObjectResources"),
                        (SupportsMainJoRun) create(type, BackupEnforcePreconditions.BEAN_NAME),
                        (SupportsMainJoRun) selectAndLockTransporters,
                        (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                        (SupportsMainJoRun) create(type, "PrepareSourceVm"),
                        (SupportsMainJoRun) create(type, "PreTruncateExchangeLogs"),
                        (SupportsMainJoRun) create(type, "SelectBackupMode"),
                        (SupportsMainJoRun) backupDataCopy,
                        (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                        (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
                        (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject"),
                        // the verification of the VM booted from the new recovery point goes after all backup steps
                        (SupportsMainJoRun) create(EventConstants.ACTIVITY.VM_VERIFICATION, LockVmVerificationResources.BEAN_NAME),
                        (SupportsMainJoRun) create(EventConstants.ACTIVITY.VM_VERIFICATION, VmVerificationDataCopy.BEAN_NAME),
                        (SupportsMainJoRun) create(EventConstants.ACTIVITY.VM_VERIFICATION, BackupVmVerification.BEAN_NAME)),
                CollectionUtils.arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) selectTargetRepository,
                        (SupportsPostJoRun) backupDataCopy));
    }
}
