/*
 * Supplies the ordered steps for one source object of an AWS backup job. At startup the bean
 * registers itself with jobRunnerService under the BACKUP job type and the AWS hypervisor type.
 * After that, getJobObjectActions answers only the RUN action type and returns a long main list of
 * steps plus a short post list. Three step objects are created once and placed in both lists, so
 * the main and post phases are handed the very same instances.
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

@Component(value = "AwsBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {
    @PostConstruct
    private void init() {
        // Registers the bean looked up from beanFactory by beanName rather than this, so the
        // registered object is whatever the Spring context holds under that name, which can be a
        // proxy around this instance.
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.AWS, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Synchronized on the bean, so concurrent callers build their action lists one at a time; each
     * call invokes create again for every step.
     */
    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        switch (actionType){
            case RUN:
                EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
                // Kept in locals because the transporter selection, target repository selection
                // and data copy steps are each placed in both the main and the post list.
                JobObjectAction selectAndLockTransporters = this.create(type, "AwsSelectAndLockTransporters");
                JobObjectAction backupDataCopy = this.create(type, "AwsBackupDataCopy");
                // Cast at creation, so a step that does not implement SupportsMainJoRun fails here
                // with ClassCastException before any response is built.
                SupportsMainJoRun selectAndLockBackupRepository = (SupportsMainJoRun) this.create(type, "BackupLockResources");
                JobObjectAction selectTargetRepository = this.create(type,"SelectTargetBackupRepository");
                // The main list fixes this order: target repository selection and pre-lock checks,
                // locking, refresh and post-lock checks, transporters and bandwidth, source
                // preparation and backup mode, data copy, then log truncation and savepoint
                // policy. The two truncation steps are created with their own activity values
                // instead of BACKUP.
                return new GetJobObjectActionsResponse(
                        CollectionUtils.arl(
                                (SupportsMainJoRun) selectTargetRepository,
                                (SupportsMainJoRun) this.create(type, "BackupEnforcePreconditionsBeforeLock"),
                                selectAndLockBackupRepository,
                                (SupportsMainJoRun) this.create(type, "RefreshJobObjectResources"),
                                (SupportsMainJoRun) this.create(type, "AwsBackupEnforcePreconditionsAfterLock"),
                                (SupportsMainJoRun) selectAndLockTransporters,
                                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                                (SupportsMainJoRun) create(type, "AwsRemoveSourceVmTemporarySnapshots"),
                                (SupportsMainJoRun) create(type, "PrepareSourceVm"),
                                (SupportsMainJoRun) create(type, "PreTruncateExchangeLogs"),
                                (SupportsMainJoRun) create(type, "SelectBackupMode"),
                                (SupportsMainJoRun) backupDataCopy,
                                (SupportsMainJoRun) this.create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                                (SupportsMainJoRun) this.create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
                                (SupportsMainJoRun) create(type, "ApplySavepointPolicyToTargetObject")
                         ),
                        // post
                        CollectionUtils.arl(
                                (SupportsPostJoRun) selectAndLockTransporters,
                                (SupportsPostJoRun) selectTargetRepository,
                                (SupportsPostJoRun) backupDataCopy
                        ));
            // Any action type other than RUN ends here with FeatureNotSupportedException; a null
            // actionType throws NullPointerException at the switch and never reaches this branch.
            default:
                throw new FeatureNotSupportedException("unsupported action");
        }
    }
}
