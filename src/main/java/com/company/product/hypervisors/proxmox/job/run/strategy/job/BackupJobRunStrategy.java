/*
 * Registers itself at startup as the run strategy for Proxmox backup jobs, and lists the actions
 * of a run in order. The actions are split into a main-run list and a post-run list. Several
 * action objects are created once and placed in both lists, so the post run acts on the same
 * instances as the main run. The VM refresh step is set to skip VM refresh for this job type.
 */
package com.company.product.hypervisors.proxmox.job.run.strategy.job;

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

@Component("ProxmoxBackupJobRunStrategy")
public class BackupJobRunStrategy extends AbstractJobRunStrategy
{
//	region INITIALIZATION
//------------------------------------------------------------------------------------------------------------------
    @PostConstruct
    private void init()
    {
        // The strategy is keyed by job type and hypervisor type. It registers the bean fetched
        // from the bean factory under its own bean name, not this.
        jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.PROXMOX, (JobRunStrategy)beanFactory.getBean(beanName));
    }
//	endregion

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext ctx)
    {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;

        JobAction lockJob                      = create(type, "LockJob");
        JobAction manageJobTransporterLoad     = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo           = create(type, "RefreshStorageInfo");
        JobAction declareJobState              = create(type, "DeclareJobState");
        JobAction runLocalExecutable           = create(type, "RunLocalExecutable");
        JobAction applyJobEditChanges          = create(type, "ApplyJobEditChanges");

        // Only this action is configured here, with the diff-tracking and savepoint-retention
        // change types.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING, JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // create returns a JobAction, so the cast is needed to set skip-VM-refresh. The cast
        // throws if the bean behind the name is another type.
        JobAction refreshJobVirtualInfrastructure = create(type, "RefreshJobVirtualInfrastructure");
        ((RefreshJobVirtualInfrastructure)refreshJobVirtualInfrastructure).setSkipVmRefresh(true);

        // In the main run, lockJob comes first and RunExecutionSteps last. CreateExecutionSteps
        // runs before declareJobState. The post run starts with applying job edit changes and puts
        // lockJob near the end, followed by the save-slot and merge-slot steps.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun)lockJob,
                        (SupportsMainRun)create(type, "CreateExecutionSteps"),
                        (SupportsMainRun)declareJobState,
                        (SupportsMainRun)runLocalExecutable,
                        (SupportsMainRun)manageJobTransporterLoad,
                        (SupportsMainRun)refreshStorageInfo,
                        (SupportsMainRun)refreshJobVirtualInfrastructure,
                        (SupportsMainRun)create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun)create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun)create(type, "RunExecutionSteps")),
                CollectionUtils.arl(
                        (SupportsPostRun)applyJobEditChanges,
                        (SupportsPostRun)manageJobTransporterLoad,
                        (SupportsPostRun)runLocalExecutable,
                        (SupportsPostRun)refreshStorageInfo,
                        (SupportsPostRun)declareJobState,
                        (SupportsPostRun)create(type, "SendJobReport"),
                        (SupportsPostRun)create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun)lockJob,
                        (SupportsPostRun)create(type, "ApplySaveSlot"),
                        (SupportsPostRun)create(type, "ApplyMergeJobSlot")));
    }
}
