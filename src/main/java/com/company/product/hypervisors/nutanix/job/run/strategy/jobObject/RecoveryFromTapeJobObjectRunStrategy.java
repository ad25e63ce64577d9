/*
 * Supplies the per-object actions for recovering a VM from tape on Nutanix, as a main list of
 * seven steps and a post-run list of two. The strategy registers itself at startup under the
 * recovery-from-tape job type and Nutanix as a JobObjectRunStrategy. The two steps placed in both
 * lists are built once, so each phase works on the same object.
 */
package com.company.product.hypervisors.nutanix.job.run.strategy.jobObject;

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

@Component("NutanixRecoveryFromTapeJobObjectRunStrategy")
public class RecoveryFromTapeJobObjectRunStrategy extends AbstractRecoveryFromTapeJobObjectRunStrategy {

    @Autowired
    protected BackupCopyJobObjectRunStrategy backupCopyJobObjectRunStrategy;

    /**
     * The bean named beanName must be a JobObjectRunStrategy, or the cast fails with
     * ClassCastException at startup.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.NUTANIX, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Takes no action type or source object; every call builds new lists under the recover-backup
     * activity.
     */
    @Override
    protected GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions() {
        EventConstants.ACTIVITY ACTIVITY_TYPE = EventConstants.ACTIVITY.RECOVER_BACKUP;

        // Final locals shared by both lists; the post-run list holds them in reverse of the main
        // order, with the data copy first and the execution order second.
        final JobObjectAction recoveryBackupDataCopy = create(ACTIVITY_TYPE, "NutanixRecoveryTapeBackupDataCopy");

        final JobObjectAction runJobObjectExecutionOrder = create(ACTIVITY_TYPE, "RunJobObjectExecutionOrder");
        // In the main list, RunJobObjectExecutionOrder sits after the post-lock precondition check
        // and before bandwidth allocation, and this sequence has no transporter selection step.
        return new GetJobObjectActionsResponse(
                /*-- main actions sequence start --*/
                CollectionUtils.arl(
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "RecoveryBackupLockResources"),
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "RefreshJobObjectResources"),
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "RecoveryBackupEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) runJobObjectExecutionOrder,
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "AllocateBandwidth"),
                        (SupportsMainJoRun) recoveryBackupDataCopy
                ),
                /*-- main actions sequence end --*/
                CollectionUtils.arl(
                        (SupportsPostJoRun) recoveryBackupDataCopy,
                        (SupportsPostJoRun) runJobObjectExecutionOrder
                )
        );
    }

}
