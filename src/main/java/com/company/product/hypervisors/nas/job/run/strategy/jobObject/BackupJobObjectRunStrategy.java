package com.company.product.hypervisors.nas.job.run.strategy.jobObject;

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

/**
 * Job object strategy of NAS backup jobs: each file share is backed up as the physical machines' file-level chain
 * backs up a machine's folders, through the transporter assigned to the share.
 */
@Component("NasBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.NAS, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Only RUN is accepted. The repository is chosen before the lock, the transporters and backup mode after it, then
     * the share is copied and the job's retention applied to its backup.
     */
    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext ctx) {
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        EventConstants.ACTIVITY activity = EventConstants.ACTIVITY.BACKUP;
        JobObjectAction selectAndLockTransporters = create(activity, "NasSelectAndLockTransporters");
        JobObjectAction backupDataCopy = create(activity, "NasBackupDataCopy");
        JobObjectAction selectTargetRepository = create(activity, "SelectTargetBackupRepository");
        return new GetJobObjectActionsResponse(
            CollectionUtils.arlm(
                (SupportsMainJoRun) selectTargetRepository,
                (SupportsMainJoRun) create(activity, "BackupEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(activity, "BackupLockResources"),
                (SupportsMainJoRun) selectAndLockTransporters,
                (SupportsMainJoRun) create(activity, "SelectBackupMode"),
                (SupportsMainJoRun) backupDataCopy,
                (SupportsMainJoRun) create(activity, "ApplySavepointPolicyToTargetObject")),
            CollectionUtils.arl(
                (SupportsPostJoRun) selectAndLockTransporters, //unlock
                (SupportsPostJoRun) selectTargetRepository, //unlock
                (SupportsPostJoRun) backupDataCopy));
    }
}
