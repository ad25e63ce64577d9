/*
 * Builds the job-level action lists for recovering vCloud VMs from backup, under the
 * RECOVER_BACKUP activity, and registers with the job runner for the RECOVERY_VMS job type on
 * vCloud at startup. Before returning the lists, it adds a new VcloudRecoveryActionState to the
 * run context, so that state is already present when the caller receives the lists. As in backup,
 * the lock, transporter-load, storage-info, job-state and local-executable actions are single
 * instances placed in both the main and post lists.
 */
package com.company.product.hypervisors.vcloud.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.job.run.action.job.state.VcloudRecoveryActionState;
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

@Component("VcloudRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        // The cast throws ClassCastException during init if the bean under beanName is not a
        // JobRunStrategy.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.VCLOUD, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;

        //actions
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "VcloudManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        //action states
        jobRunContext.addActionState(new VcloudRecoveryActionState());

        // The main run has thirteen entries and the post run eight. Here ApplyJobEditChanges is
        // created without configure, unlike in the backup strategy, so it is given no change-type
        // list.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(type, "ScanBackupDataBeforeRecovery"),
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) create(type, "RefreshEntitiesInfo"),
                        (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "VcloudDetectTransporterAvailability"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) create(type, "ApplyJobEditChanges"),
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                )
        );
    }
}
