/*
 * Supplies the ordered action lists for a vCloud backup job run: a main-run list and a post-run
 * list, each built from named actions created under the BACKUP activity. At startup the bean
 * registers itself with the job runner for the backup job type on the vCloud hypervisor type, so
 * the runner can find it for those jobs. Five actions are created once and placed in both lists,
 * so the main and post phases hold the same objects.
 */
package com.company.product.hypervisors.vcloud.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("VcloudBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the bean the factory holds under beanName rather than this, so the runner gets
        // the container-managed bean; the cast throws ClassCastException during init if that bean
        // is not a JobRunStrategy.
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.VCLOUD, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

        //actions
        JobAction lockJob = create(type, "LockJob");
        // These five are kept in locals because the same instances go into the post-run list
        // below; calling create again there would give separate objects.
        JobAction manageJobTransporterLoad = create(type, "VcloudManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        //prepare
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // ApplyJobEditChanges is limited to the diff-tracking and savepoint-retention change
        // types, and it appears only in the post-run list.
        applyJobEditChanges.configure(CollectionUtils.arl(
                JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
                JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // Each list keeps the order written here: eleven main-run entries and eleven post-run
        // entries. Each cast throws ClassCastException if a created action lacks the main-run or
        // post-run interface.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "VcloudDetectTransporterAvailability"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) create(type, "CleanupVappBackupObjects"),
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot"),
                        (SupportsPostRun) create(type, "ApplyMergeJobSlot")
                )
        );
    }
}
