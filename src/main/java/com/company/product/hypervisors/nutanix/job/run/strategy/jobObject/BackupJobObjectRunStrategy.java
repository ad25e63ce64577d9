/*
 * Supplies the per-object actions of a Nutanix backup: for a source object it returns a main list
 * and a post-run list of JobObjectAction steps. It registers itself at startup under the same
 * backup job type and Nutanix keys as the job-level strategy, but cast as a JobObjectRunStrategy.
 * Only the run action is served, and any other action type is rejected before any step is created.
 * Three actions are created once and shared by both lists, so post-run handling sees the same
 * objects that ran in the main phase.
 */
package com.company.product.hypervisors.nutanix.job.run.strategy.jobObject;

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

@Component("NutanixBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Fails at startup with ClassCastException if the bean named beanName is not a
     * JobObjectRunStrategy.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.NUTANIX, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Each call builds new action objects; for example, action RUN yields 16 main entries and 3
     * post-run entries.
     */
    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE action, SourceObject jobObject, JobRunContext jobRunContext) {
        // A null action also lands here, since null != RUN, and the message then reads unsupported
        // action: null.
        if (action != ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + action);
        }
        // Default activity for the steps; the two log truncation steps are created under their own
        // exchange and SQL log truncation activities instead.
        EventConstants.ACTIVITY ACTIVITY_TYPE = EventConstants.ACTIVITY.BACKUP;

        // Both are reused in the post-run list, so they are held in locals.
        JobObjectAction selectAndLockTransporters = create(ACTIVITY_TYPE, "NutanixSelectAndLockTransporters");
        JobObjectAction backupDataCopy = create(ACTIVITY_TYPE, "NutanixBackupDataCopy");
        // Cast once here because it appears only in the main list, so no SupportsPostJoRun view of
        // it is needed.
        SupportsMainJoRun backupLockResources = (SupportsMainJoRun) create(ACTIVITY_TYPE, "BackupLockResources");
        JobObjectAction selectTargetRepository = create(ACTIVITY_TYPE, "SelectTargetBackupRepository");

        // The main list is built with arlm while the post-run list uses arl. The post-run order is
        // transporters, then target repository, then data copy, which differs from the main order,
        // where the repository is selected first.
        return new GetJobObjectActionsResponse(
                /*-- main actions sequence start --*/
                CollectionUtils.arlm(
                        (SupportsMainJoRun) selectTargetRepository,
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "BackupEnforcePreconditionsBeforeLock"),
                        backupLockResources,
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "RefreshJobObjectResources"),
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "NutanixBackupEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "NutanixSelectDifferentialMode"),
                        (SupportsMainJoRun) selectAndLockTransporters,
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "AllocateBandwidth"),
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "NutanixRemoveSourceVmTemporarySnapshots"),
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "PrepareSourceVm"),
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "PreTruncateExchangeLogs"),
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "SelectBackupMode"),
                        (SupportsMainJoRun) backupDataCopy,
                        (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                        (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs"),
                        (SupportsMainJoRun) create(ACTIVITY_TYPE, "ApplySavepointPolicyToTargetObject")
                ),
                /*-- main actions sequence end --*/
                CollectionUtils.arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) selectTargetRepository,
                        (SupportsPostJoRun) backupDataCopy
                )
        );
    }
}
