/*
 * Builds the action sequence that recovers a Hyper-V VM from a backup held on tape, and registers
 * itself with the job runner for the RECOVERY_VMS_FROM_TAPE job type. Most of the tape recovery
 * flow sits in the inherited base class. This class only supplies the ordered main actions and the
 * post actions, all tagged with the RECOVER_BACKUP_FROM_TAPE_TO_VM activity.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.BackupCopyJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.tape.AbstractRecoveryFromTapeJobObjectRunStrategy;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("HypervRecoveryFromTapeJobObjectRunStrategy")
public class RecoveryFromTapeJobObjectRunStrategy extends AbstractRecoveryFromTapeJobObjectRunStrategy {

    @Autowired
    protected BackupCopyJobObjectRunStrategy backupCopyJobObjectRunStrategy;

    @PostConstruct
    private void init() {
        // Runs once after injection. It registers the bean the factory holds under this bean's
        // name, not `this`, keyed by job type and Hyper-V, so a lookup by those two keys resolves
        // to this strategy.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.HYPERV, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    protected GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions() {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
        // These two actions are created once and held in variables because the same instances
        // appear in both the main and the post lists. The post list names them in the reverse of
        // their main order, with data copy first.
        JobObjectAction runJobObjectExecutionOrder = create(type, "RunJobObjectExecutionOrder");
        JobObjectAction recoveryBackupDataCopy = create(type, "HypervRecoveryTapeBackupDataCopy");
        return new GetJobObjectActionsResponse(CollectionUtils.arl(
                (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "RecoveryBackupLockResources"),
                (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) runJobObjectExecutionOrder,
                (SupportsMainJoRun) create(type, "HypervCreateTargetPaths"),
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) recoveryBackupDataCopy
        ), CollectionUtils.arl(
                (SupportsPostJoRun) recoveryBackupDataCopy,
                (SupportsPostJoRun) runJobObjectExecutionOrder
        ));
    }
}
