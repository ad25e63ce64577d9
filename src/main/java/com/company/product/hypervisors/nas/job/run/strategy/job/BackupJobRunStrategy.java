/*
 * Defines the ordered actions for a NAS backup job run and registers itself with the job runner
 * for the BACKUP/NAS pair at startup. getJobActions returns two lists: the main-run actions and
 * the post-run actions. Several action instances are created once and placed in both lists, so the
 * same object acquires a resource in the main run and releases it in the post run. Examples are
 * the job lock, transporter load, storage info, job state and local executable.
 */
package com.company.product.hypervisors.nas.job.run.strategy.job;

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

@Component("NasBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Registers the bean fetched from the bean factory under its own name, so the runner holds the
     * container's instance of this strategy rather than the raw object.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.NAS,
            (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // The edit-change action handles only diff tracking and savepoint retention changes. It
        // appears only in the post-run list.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
            JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // Main-run order matters. The job lock comes first so no concurrent run proceeds, and
        // transporters are acquired before the NAS infrastructure refresh and before execution
        // steps run.
        return new GetJobActionsResponse(CollectionUtils.arl(
            (SupportsMainRun) lockJob, // Prevent concurrent runs
            (SupportsMainRun) create(type, "CreateExecutionSteps"), // Create execution steps
            (SupportsMainRun) declareJobState, // Update job state to running
            (SupportsMainRun) runLocalExecutable,
            (SupportsMainRun) manageJobTransporterLoad, // Acquire transporters
            (SupportsMainRun) refreshStorageInfo, // Refresh storage info
            (SupportsMainRun) create(type, "NasRefreshJobInfrastructure"),
            (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
            (SupportsMainRun) create(type, "RunExecutionSteps") // Run execution steps
        ), CollectionUtils.arl(
            (SupportsPostRun) applyJobEditChanges,
            (SupportsPostRun) manageJobTransporterLoad, // Release transporters
            (SupportsPostRun) runLocalExecutable,
            (SupportsPostRun) refreshStorageInfo,
            (SupportsPostRun) declareJobState, // Update job state to finished
            (SupportsPostRun) create(type, "SendJobReport"), // Send job report
            (SupportsPostRun) create(type, "RunIctAfterJobRun"), // Execute Ict After Job Run
            (SupportsPostRun) lockJob, // Release concurrency lock
            (SupportsPostRun) create(type, "ApplySaveSlot"),
            (SupportsPostRun) create(type, "CheckNasLicenseCompliance")
        ));
    }
}
