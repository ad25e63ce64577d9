/*
 * Builds the per-object action list for a vCloud backup run, and registers at startup for backup
 * jobs on vCloud. Only the RUN action type is accepted. The main list is assembled step by step,
 * and three points depend on whether the source identifier names a vApp: bandwidth allocation, the
 * pre-truncation step and the two log-truncation steps are left out for vApps. The transporter
 * selection, target repository selection and data copy objects are shared with the post-run list.
 */
package com.company.product.hypervisors.vcloud.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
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

@Component("VcloudBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.VCLOUD, (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext jobRunContext) {
        // Any other action type is rejected before any action is created.
        if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

        //actions
        JobObjectAction selectAndLockTransporters = create(type, "VcloudSelectAndLockTransporters");
        JobObjectAction backupDataCopy = create(type, "VcloudBackupDataCopy");
        SupportsMainJoRun backupLockResources = (SupportsMainJoRun) create(type, "BackupLockResources");

        JobObjectAction selectTargetRepository = create(type, "SelectTargetBackupRepository");

        // runActions is extended below, so the final order is the seven steps here, then the
        // conditional and fixed steps, with the savepoint policy step always last. For a VM source
        // that gives fifteen main-run steps; for a vApp, eleven.
        List<SupportsMainJoRun> runActions = CollectionUtils.arlm(
                (SupportsMainJoRun) selectTargetRepository,
                (SupportsMainJoRun) create(type, "BackupEnforcePreconditionsBeforeLock"),
                backupLockResources,
                (SupportsMainJoRun) create(type, "VcloudRefreshJobObjectResources"),
                (SupportsMainJoRun) create(type, "VcloudBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) create(type, "VcloudSelectDifferentialMode"),
                (SupportsMainJoRun) selectAndLockTransporters
        );
        // isVapp is asked again at each branch with the same identifier, so the three checks agree
        // as long as it answers the same each time.
        if (!VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
            runActions.add((SupportsMainJoRun) create(type, "AllocateBandwidth"));
        }
        runActions.add((SupportsMainJoRun) create(type, "VcloudRemoveSourceVmTemporarySnapshots"));
        if (!VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
            runActions.add((SupportsMainJoRun) create(type, "PreTruncateExchangeLogs"));
        }
        runActions.addAll(
                CollectionUtils.arl(
                        (SupportsMainJoRun) create(type, "SelectBackupMode"),
                        (SupportsMainJoRun) backupDataCopy));
        if (!VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
            runActions.addAll(
                    CollectionUtils.arl(
                            (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
                            (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs")
                    ));
        }
        runActions.add((SupportsMainJoRun) create(type, "VcloudApplySavepointPolicyToTargetObject"));
        // The post-run list holds three entries, the same instances as in the main list, in this
        // order: transporters, repository, data copy.
        return new GetJobObjectActionsResponse(
                runActions,
                CollectionUtils.arl(
                        (SupportsPostJoRun) selectAndLockTransporters,
                        (SupportsPostJoRun) selectTargetRepository,
                        (SupportsPostJoRun) backupDataCopy
                )
        );
    }
}
