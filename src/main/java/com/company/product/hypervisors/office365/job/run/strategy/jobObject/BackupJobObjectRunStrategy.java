/*
 * Supplies the per-object action sequence for an Office 365 backup and registers itself at startup
 * for the backup job type and the Office 365 hypervisor type. Only the RUN action type is served;
 * each call builds fresh action instances and returns an ordered run list plus a second list that
 * reuses three of them.
 */
package com.company.product.hypervisors.office365.job.run.strategy.jobObject;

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

@Component("Office365BackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        // getBean by name returns Object, so the cast to JobObjectRunStrategy selects the register
        // overload for job-object strategies.
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.OFFICE365, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject jobObject, JobRunContext context) {
        // Every other action type fails with FeatureNotSupportedException naming the requested
        // type.
        if(actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: "+actionType);
        }

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

        JobObjectAction selectAndLockTransporters = create(type, "Office365SelectAndLockTransporters");
        JobObjectAction backupDataCopy = create(type, "Office365BackupDataCopy");
        JobObjectAction backupLockResources = create(type, "BackupLockResources");
        JobObjectAction selectTargetRepository = create(type, "SelectTargetBackupRepository");

        // Actions run in the order written: repository selection and pre-lock checks come before
        // resources are locked, resources are refreshed and re-checked after the lock, and
        // differential mode and transporters are settled before the backup mode and data copy.
        List<SupportsMainJoRun> runActions = (List) CollectionUtils.arlm(
          selectTargetRepository,
          create(type, "BackupEnforcePreconditionsBeforeLock"),
          backupLockResources,
          create(type, "RefreshJobObjectResources"),
          create(type, "Office365BackupEnforcePreconditionsAfterLock"),
          create(type, "Office365SelectDifferentialMode"),
          selectAndLockTransporters,
          create(type, "SelectBackupMode"),
          backupDataCopy,
          create(type, "ApplySavepointPolicyToTargetObject")
        );

        // The second list holds the same transporter, repository and data-copy instances already
        // in the run list, not new ones.
        return new GetJobObjectActionsResponse(
          runActions,
          (List) CollectionUtils.arl(
            selectAndLockTransporters,
            selectTargetRepository,
            backupDataCopy
          )
        );
    }
}
