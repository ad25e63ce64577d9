/*
 * Supplies the ordered actions of a Hyper-V backup job run as two lists, one for the main run and
 * one for the post run. When the bean is initialised it registers itself with the job runner for
 * the BACKUP job type on HYPERV. Lock, transporter load, storage info, job state and local
 * executable actions are each created once and placed in both lists, so the same instance takes
 * part in both phases. lockJob comes first in the main run and near the end of the post run.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.action.job.RefreshJobVirtualInfrastructure;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("HypervBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    @SuppressWarnings("unused")
    private void init() {
        // Looks the bean up by its own name, so the runner is given the container's instance for
        // this strategy.
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.HYPERV, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        // Every action in both lists is created with the BACKUP activity.
        final EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Limits the edit changes applied after the run to the diff tracking and savepoint
        // retention change types.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING, JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // Refresh the virtual infrastructure without refreshing the VMs themselves.
        JobAction refreshJobVirtualInfrastructure = create(type, "RefreshJobVirtualInfrastructure");
        ((RefreshJobVirtualInfrastructure) refreshJobVirtualInfrastructure).setSkipVmRefresh(true);

        // Each cast requires the created action to implement SupportsMainRun or SupportsPostRun;
        // an action lacking the interface fails with ClassCastException while the list is built.
        // CreateExecutionSteps runs before RunExecutionSteps, which is last in the main run;
        // ApplySaveSlot and ApplyMergeJobSlot follow lockJob at the end of the post run.
        return new GetJobActionsResponse(
                CollectionUtils.arl((SupportsMainRun) lockJob,
                    (SupportsMainRun) create(type, "CreateExecutionSteps"),
                    (SupportsMainRun) declareJobState,
                    (SupportsMainRun) runLocalExecutable,
                    (SupportsMainRun) manageJobTransporterLoad,
                    (SupportsMainRun) refreshStorageInfo,
                    (SupportsMainRun) refreshJobVirtualInfrastructure,
                    (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                    (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                    (SupportsMainRun) create(type, "RunExecutionSteps")),
                CollectionUtils.arl((SupportsPostRun) applyJobEditChanges,
                    (SupportsPostRun) manageJobTransporterLoad,
                    (SupportsPostRun) runLocalExecutable,
                    (SupportsPostRun) refreshStorageInfo,
                    (SupportsPostRun) declareJobState,
                    (SupportsPostRun) create(type, "SendJobReport"),
                    (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                    (SupportsPostRun) lockJob,
                    (SupportsPostRun) create(type, "ApplySaveSlot"),
                    (SupportsPostRun) create(type, "ApplyMergeJobSlot")));
    }
}
