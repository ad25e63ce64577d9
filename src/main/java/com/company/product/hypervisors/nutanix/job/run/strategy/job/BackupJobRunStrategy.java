/*
 * Supplies the ordered actions for a backup job run on the Nutanix hypervisor type as a main
 * sequence and a post-run sequence, both returned in one GetJobActionsResponse. At startup the
 * strategy registers itself with the inherited job runner service under the backup job type and
 * Nutanix. Five action objects are created once per call and placed in both lists, so the very
 * same instances take part in the main phase and the post-run phase.
 */
package com.company.product.hypervisors.nutanix.job.run.strategy.job;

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

@Component("NutanixBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Runs once after injection, when the inherited jobRunnerService, beanFactory and beanName are
     * set; the bean fetched by beanName is cast to JobRunStrategy, so a bean of another type fails
     * here with ClassCastException at startup.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.NUTANIX, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Builds a fresh set of actions on each call, all tagged with the backup activity; the two
     * lists are handed to the response in the order written, with 11 main entries and 10 post-run
     * entries.
     */
    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        EventConstants.ACTIVITY ACTIVITY_TYPE = EventConstants.ACTIVITY.BACKUP;

        // These five are kept in locals because each reference goes into both lists; creating them
        // inline twice would give the main and post-run phases separate objects.
        JobAction lockJob = create(ACTIVITY_TYPE, "LockJob");
        JobAction manageJobTransporterLoad = create(ACTIVITY_TYPE, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(ACTIVITY_TYPE, "RefreshStorageInfo");
        JobAction declareJobState = create(ACTIVITY_TYPE, "DeclareJobState");
        JobAction runLocalExecutable = create(ACTIVITY_TYPE, "RunLocalExecutable");
        JobAction applyJobEditChanges = create(ACTIVITY_TYPE, "ApplyJobEditChanges");
        // Only this instance carries the two change types, diff tracking and savepoint retention,
        // and it is placed in the post-run list alone.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
                JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // Each create result is cast to SupportsMainRun or SupportsPostRun while the list is
        // built, so an action that lacks the matching interface makes this method throw
        // ClassCastException.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        /*-- main actions sequence start --*/
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(ACTIVITY_TYPE, "CreateExecutionSteps"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(ACTIVITY_TYPE, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(ACTIVITY_TYPE, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(ACTIVITY_TYPE, "NutanixDetectTransporterAvailability"),
                        (SupportsMainRun) create(ACTIVITY_TYPE, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(ACTIVITY_TYPE, "RunExecutionSteps")
                        /*-- main actions sequence end --*/
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) applyJobEditChanges, // saves metadata has to be first
                        (SupportsPostRun) manageJobTransporterLoad, // compute job used transports stats
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(ACTIVITY_TYPE, "SendJobReport"),
                        (SupportsPostRun) create(ACTIVITY_TYPE, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(ACTIVITY_TYPE, "ApplySaveSlot"),
                        (SupportsPostRun) create(ACTIVITY_TYPE, "ApplyMergeJobSlot")
                )
        );
    }

}
