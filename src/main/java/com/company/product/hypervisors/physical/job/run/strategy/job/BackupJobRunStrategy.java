/*
 * Supplies the job-level action plan of a physical machine backup and registers itself with the
 * job runner at startup. getJobActions creates every action under the activity from getActivity
 * and returns two ordered lists, one for the main run and one for post-run. lockJob,
 * declareJobState, runLocalExecutable, manageJobTransporterLoad and refreshStorageInfo are single
 * objects placed in both lists, so any state they keep spans both phases. FileLevelJobRunStrategy
 * overrides only getJobType and getActivity, so it shares this plan and this registration.
 */
package com.company.product.hypervisors.physical.job.run.strategy.job;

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
 * Job-level actions of a physical machine's backup; its machines are processed by the
 * PhysicalBackupJobObjectRunStrategy.
 */
@Component("PhysicalBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Spring runs this private init for subclass beans too, so each bean registers under its own
     * getJobType with the PHYSICAL type. The object registered is the one the bean factory returns
     * for beanName, not this.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(getJobType(), CommonConstants.HvType.PHYSICAL, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Key that init registers under; the file-level subclass returns FILE_LEVEL here.
     */
    protected Job.TYPE getJobType() {
        return Job.TYPE.BACKUP;
    }

    /**
     * Every action in getJobActions is created under this activity.
     */
    protected EventConstants.ACTIVITY getActivity() {
        return EventConstants.ACTIVITY.BACKUP;
    }

    /**
     * The lock is taken first; the machines' agents are the transporters whose load is managed.
     * Post-run roughly reverses the setup, the lock released near the end.
     */
    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        EventConstants.ACTIVITY type = getActivity();
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Only diff tracking and savepoint retention edits are applied in the post-run.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
            JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // Each action is cast to its phase interface while the list is built, so an action whose
        // name lacks that phase fails here with a ClassCastException.
        return new GetJobActionsResponse(CollectionUtils.arl(
            (SupportsMainRun) lockJob,
            (SupportsMainRun) create(type, "CreateExecutionSteps"),
            (SupportsMainRun) declareJobState,
            (SupportsMainRun) runLocalExecutable,
            (SupportsMainRun) manageJobTransporterLoad,
            (SupportsMainRun) refreshStorageInfo,
            (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
            (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
            (SupportsMainRun) create(type, "RunExecutionSteps")
        ), CollectionUtils.arl(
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
        ));
    }
}
