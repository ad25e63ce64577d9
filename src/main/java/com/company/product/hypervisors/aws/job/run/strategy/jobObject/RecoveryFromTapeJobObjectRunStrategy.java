/*
 * Supplies the step lists for recovering an AWS VM from a backup held on tape. At startup the bean
 * registers under the RECOVERY_VMS_FROM_TAPE job type and the AWS hypervisor type. The protected
 * override gives the base tape strategy a main list and a post list, and every step in both is
 * created with the RECOVER_BACKUP_FROM_TAPE_TO_VM activity.
 */
package com.company.product.hypervisors.aws.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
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

@Component(value = "AwsRecoveryFromTapeJobObjectRunStrategy")
public class RecoveryFromTapeJobObjectRunStrategy extends AbstractRecoveryFromTapeJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the context's bean for beanName, which may be a proxy, rather than this.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.AWS, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Takes no action type or source object and has no switch, so each call returns the same
     * layout of steps.
     */
    @Override
    protected GetJobObjectActionsResponse getRecoveryFromTapeToVmJobObjectActions() {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
        JobObjectAction selectAndLockTransporters = this.create(type, "AwsSelectAndLockTransporters");
        // Held in a local so that one data copy instance ends the main list and also appears in
        // the post list.
        JobObjectAction recoveryBackupDataCopy = this.create(type, "AwsRecoveryTapeBackupDataCopy");
        // Main order: preconditions are checked before locking, resources are locked and
        // refreshed, preconditions are checked again after the lock, bandwidth is allocated, and
        // the data copy comes last.
        return new GetJobObjectActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainJoRun) this.create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                        (SupportsMainJoRun) this.create(type, "RecoveryBackupLockResources"),
                        (SupportsMainJoRun) this.create(type, "RefreshJobObjectResources"),
                        (SupportsMainJoRun) this.create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) this.create(type, "AllocateBandwidth"),
                        (SupportsMainJoRun) recoveryBackupDataCopy
                 ),
                CollectionUtils.arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) recoveryBackupDataCopy
                ));
    }
}
