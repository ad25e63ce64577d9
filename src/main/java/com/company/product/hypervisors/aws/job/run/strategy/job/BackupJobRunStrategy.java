/*
 * Supplies the actions for an AWS backup job and registers itself with the job runner for the
 * BACKUP job type on the AWS hypervisor type. At bean setup, init hands the container's instance
 * to jobRunnerService. Each call to getJobActions creates a fresh set of actions and returns them
 * as a main-run list and a post-run list. Five actions are created once and placed in both lists,
 * so the same object serves both phases rather than two separate copies.
 */
package com.company.product.hypervisors.aws.job.run.strategy.job;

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

/**
 * The explicit bean name keeps this bean apart from the same-named strategy classes in other
 * packages, whose default Spring name would also be backupJobRunStrategy.
 */
@Component("AwsBackupJobRunStrategy")
public class BackupJobRunStrategy
    extends AbstractJobRunStrategy {

    /**
     * Runs once, after injection has set jobRunnerService and beanFactory. The strategy is fetched
     * from beanFactory by beanName rather than passed as this, so the container-managed bean,
     * including any proxy around it, is what gets registered.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(
            Job.TYPE.BACKUP,
            CommonConstants.HvType.AWS,
            (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        // Every action in both lists is created under this single BACKUP activity type.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

        // Only actions that go into both lists, or that are configured before use, are held in
        // variables. The rest are created inline for a single slot.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");

        // Only this ApplyJobEditChanges instance is configured, with DIFF_TRACKING and
        // SAVEPOINT_RETENTION, and this same object is the first entry of the post list.
        applyJobEditChanges.configure(CollectionUtils.arl(new JobRunStatistics.JOB_CHANGE_TYPE[]{
                JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
                JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION
        }));

        // Each cast throws ClassCastException while the array is built if create returns an action
        // lacking that list's interface. So any action added here must support that phase. The
        // main list holds 12 actions, with LockJob first. The post list holds 10, with LockJob
        // ninth, followed only by ApplySaveSlot and ApplyMergeJobSlot.
        return new GetJobActionsResponse(
            CollectionUtils.arl(new SupportsMainRun[]{
                (SupportsMainRun) lockJob,
                (SupportsMainRun) create(type, "CreateExecutionSteps"),
                (SupportsMainRun) declareJobState,
                (SupportsMainRun) runLocalExecutable,
                (SupportsMainRun) manageJobTransporterLoad,
                (SupportsMainRun) refreshStorageInfo,
                (SupportsMainRun) create(type, "WaitForTransporterDeployment"),
                (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                (SupportsMainRun) create(type, "AwsDetectTransporterAvailability"),
                (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                (SupportsMainRun) create(type, "RunExecutionSteps")
            }),
            CollectionUtils.arl(new SupportsPostRun[]{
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
            })
        );
    }
}
