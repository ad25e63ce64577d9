/*
 * Supplies the actions for an AWS recovery of VMs from backup and registers itself for the
 * RECOVERY_VMS job type on the AWS hypervisor type. After injection, init registers the
 * container-managed bean with jobRunnerService. Each call to getJobActions creates new actions
 * under the RECOVER_BACKUP activity and returns 11 main-run actions and 7 post-run actions.
 */
package com.company.product.hypervisors.aws.job.run.strategy.job;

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

/**
 * The explicit name keeps this bean distinct from same-named recovery strategies in other
 * packages.
 */
@Component("AwsRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy
    extends AbstractJobRunStrategy {

    /**
     * Registers the bean fetched by beanName, so any container proxy, not the raw this, is what
     * the job runner holds.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(
            Job.TYPE.RECOVERY_VMS,
            CommonConstants.HvType.AWS,
            (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;

        // These four are held in variables because each object goes into both lists. Every other
        // action is created inline for one slot.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        // Compared with backup, this set has no RefreshStorageInfo, RunIctAfterJobRun or
        // ApplyMergeJobSlot, and ApplyJobEditChanges is created inline without configure. A cast
        // throws ClassCastException if an action lacks its list's interface.
        return new GetJobActionsResponse(
            CollectionUtils.arl(new SupportsMainRun[]{
                (SupportsMainRun) lockJob,
                (SupportsMainRun) create(type, "CreateExecutionSteps"),
                (SupportsMainRun) declareJobState,
                (SupportsMainRun) runLocalExecutable,
                (SupportsMainRun) manageJobTransporterLoad,
                (SupportsMainRun) create(type, "WaitForTransporterDeployment"),
                (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                (SupportsMainRun) create(type, "AwsDetectTransporterAvailability"),
                (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                (SupportsMainRun) create(type, "RunExecutionSteps")
            }),
            CollectionUtils.arl(new SupportsPostRun[]{
                (SupportsPostRun) create(type, "ApplyJobEditChanges"),
                (SupportsPostRun) manageJobTransporterLoad,
                (SupportsPostRun) runLocalExecutable,
                (SupportsPostRun) declareJobState,
                (SupportsPostRun) create(type, "SendJobReport"),
                (SupportsPostRun) lockJob,
                (SupportsPostRun) create(type, "ApplySaveSlot")
            })
        );
    }
}
