/*
 * Supplies the Proxmox VE list of steps for restoring VMs from tape. The base class provides the
 * surrounding strategy. The main list checks preconditions, locks the resources, sets the
 * execution order and bandwidth, then copies the data. Two of those instances are reused in the
 * post list.
 */
package com.company.product.hypervisors.proxmox.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.job.run.action.jobObject.dataCopy.RecoveryTapeBackupDataCopy;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.tape.AbstractRecoveryFromTapeJobObjectRunStrategy;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Proxmox VE strategy for restoring VMs from tape, registered for RECOVERY_VMS_FROM_TAPE. It supplies the tape-to-VM
 * step list through the hook of the abstract tape recovery base class (which also gives the tape-to-repository list).
 */
@Component("ProxmoxRecoveryFromTapeJobObjectRunStrategy")
public class RecoveryFromTapeJobObjectRunStrategy extends AbstractRecoveryFromTapeJobObjectRunStrategy {

    /**
     * The container's bean for this name is registered under RECOVERY_VMS_FROM_TAPE for PROXMOX.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.PROXMOX, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    protected GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions() {
        // Every step in this list is reported under the tape-to-VM recovery activity.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
        // The same instances run in the post list, in reverse of their main order: the data copy first.
        JobObjectAction runJobObjectExecutionOrder = create(type, "RunJobObjectExecutionOrder");
        JobObjectAction recoveryBackupDataCopy = create(type, RecoveryTapeBackupDataCopy.BEAN_NAME);
        // Preconditions are checked twice, once before and once after the lock. The
        // execution-order step runs before bandwidth allocation and the data copy. Only the data
        // copy and the execution-order step get a post-run step.
        return new GetJobObjectActionsResponse(CollectionUtils.arl(
                (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "RecoveryBackupLockResources"),
                (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) runJobObjectExecutionOrder,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) recoveryBackupDataCopy
        ), CollectionUtils.arl(
                (SupportsPostJoRun) recoveryBackupDataCopy,
                (SupportsPostJoRun) runJobObjectExecutionOrder
        ));
    }
}
