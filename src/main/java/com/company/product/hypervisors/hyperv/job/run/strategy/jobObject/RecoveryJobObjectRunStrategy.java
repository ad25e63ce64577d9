/*
 * Supplies the ordered actions for restoring Hyper-V VMs from backup and registers itself for the
 * RECOVERY_VMS job type. Only the RUN action type is handled. It yields a main list that checks
 * preconditions, locks resources, creates target paths, picks transporters, allocates bandwidth
 * and copies data. It also yields a post list made of the transporter and data-copy actions. Every
 * other action type throws.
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

import org.springframework.stereotype.Component;

@Component("HypervRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // The registered instance is the one the bean factory returns for this bean's name, keyed
        // by RECOVERY_VMS and Hyper-V.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.HYPERV, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        switch (actionType) {
            case RUN: {
                var type = EventConstants.ACTIVITY.RECOVER_BACKUP;
                // Held in variables so that the post list refers to the same instances the main
                // list runs.
                JobObjectAction selectAndLockTransporters = create(type, "HypervSelectAndLockTransporters");
                JobObjectAction recoveryBackupDataCopy = create(type, "HypervRecoveryBackupDataCopy");
                return new GetJobObjectActionsResponse(CollectionUtils.arl(
                        (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                        (SupportsMainJoRun) create(type, "RecoveryBackupLockResources"),
                        (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) create(type, "HypervCreateTargetPaths"),
                        (SupportsMainJoRun) selectAndLockTransporters,
                        (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                        (SupportsMainJoRun) recoveryBackupDataCopy),
                        CollectionUtils.arl((SupportsPostJoRun) selectAndLockTransporters, (SupportsPostJoRun) recoveryBackupDataCopy));
            }
            default: {
                // Any action type other than RUN ends here with FeatureNotSupportedException,
                // including any enum value added later.
                throw new FeatureNotSupportedException("unsupported action");
            }
        }
    }
}
