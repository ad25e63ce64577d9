/*
 * Supplies the actions for a Nutanix VM recovery job as a main list and a post-run list in one
 * GetJobActionsResponse. The strategy registers itself at startup under the recovery job type and
 * Nutanix. Five actions are built once per call and referenced from both lists, so the same
 * objects serve both phases; the rest are created inline for a single list.
 */
package com.company.product.hypervisors.nutanix.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("NutanixRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * The bean looked up by beanName is cast to JobRunStrategy before registration; a mismatch
     * raises ClassCastException when the context starts.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.NUTANIX, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Builds new lists on each call. The main list has 12 entries, with
     * ScanBackupDataBeforeRecovery placed after runLocalExecutable and before
     * manageJobTransporterLoad, and the post-run list has 8.
     */
    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        // All actions created below carry the recover-backup activity.
        EventConstants.ACTIVITY ACTIVITY_TYPE = EventConstants.ACTIVITY.RECOVER_BACKUP;

        // Held in locals so the post-run list reuses the exact instances from the main list
        // instead of new ones.
        JobAction lockJob = create(ACTIVITY_TYPE, "LockJob");
        JobAction manageJobTransporterLoad = create(ACTIVITY_TYPE, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(ACTIVITY_TYPE, "RefreshStorageInfo");
        JobAction declareJobState = create(ACTIVITY_TYPE, "DeclareJobState");
        JobAction runLocalExecutable = create(ACTIVITY_TYPE, "RunLocalExecutable");

        // ApplyJobEditChanges is created inline here without the configure call used in the backup
        // strategy, and the post-run list has no ApplyMergeJobSlot; casts to SupportsMainRun or
        // SupportsPostRun are checked as each list is built.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        /*-- main actions sequence start --*/
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(ACTIVITY_TYPE, "CreateExecutionSteps"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(ACTIVITY_TYPE, "ScanBackupDataBeforeRecovery"),
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) create(ACTIVITY_TYPE, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(ACTIVITY_TYPE, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(ACTIVITY_TYPE, "NutanixDetectTransporterAvailability"),
                        (SupportsMainRun) create(ACTIVITY_TYPE, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(ACTIVITY_TYPE, "RunExecutionSteps")
                        /*-- main actions sequence end --*/
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) create(ACTIVITY_TYPE, "ApplyJobEditChanges"), // saves metadata has to be first
                        (SupportsPostRun) manageJobTransporterLoad, // compute job used transports stats
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(ACTIVITY_TYPE, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(ACTIVITY_TYPE, "ApplySaveSlot")
                )
        );
    }

}
