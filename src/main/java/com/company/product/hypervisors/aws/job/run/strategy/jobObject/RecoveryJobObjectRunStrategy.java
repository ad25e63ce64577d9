/*
 * Supplies the ordered steps for one source object of an AWS VM recovery from backup. At startup
 * the bean registers under the RECOVERY_VMS job type and the AWS hypervisor type.
 * getJobObjectActions handles only the RUN action type and builds a main list and a post list with
 * the RECOVER_BACKUP activity. The transporter selection and data copy steps are created once and
 * placed in both lists.
 */
package com.company.product.hypervisors.aws.job.run.strategy.jobObject;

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

@Component(value = "AwsRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy {
    @PostConstruct
    private void init() {
        // Registers the context's bean for beanName, which may be a proxy, rather than this.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.AWS, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        // A null actionType throws NullPointerException here, before the default branch is
        // reached.
        switch (actionType) {
            case RUN:
                EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;
                // Both locals are reused below, so the main and post lists share these two step
                // instances.
                JobObjectAction selectAndLockTransporters = this.create(type, "AwsSelectAndLockTransporters");
                JobObjectAction recoveryBackupDataCopy = this.create(type, "AwsRecoveryBackupDataCopy");

                // Main order: pre-lock checks, locking, refresh, post-lock checks, then
                // transporters and bandwidth just before the data copy. A created step that lacks
                // SupportsMainJoRun throws ClassCastException while this list is built.
                return new GetJobObjectActionsResponse(
                        CollectionUtils.arl(
                                (SupportsMainJoRun) this.create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                                (SupportsMainJoRun) this.create(type, "RecoveryBackupLockResources"),
                                (SupportsMainJoRun) this.create(type, "RefreshJobObjectResources"),
                                (SupportsMainJoRun) this.create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                                (SupportsMainJoRun) selectAndLockTransporters,
                                (SupportsMainJoRun) this.create(type, "AllocateBandwidth"),
                                (SupportsMainJoRun) recoveryBackupDataCopy
                         ),
                        CollectionUtils.arl(
                                (SupportsPostJoRun) selectAndLockTransporters,
                                (SupportsPostJoRun) recoveryBackupDataCopy
                        ));
            // Every action type other than RUN is rejected with FeatureNotSupportedException.
            default:
                throw new FeatureNotSupportedException("unsupported action");
        }
    }

}
