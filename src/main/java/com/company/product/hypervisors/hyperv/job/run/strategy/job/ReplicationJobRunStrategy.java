/*
 * Supplies the ordered action lists for Hyper-V replication job runs and registers itself for the
 * replication job type and the Hyper-V type at startup. Unlike the replica strategies, two of its
 * actions are configured before they are listed. The edit-change action is limited to two change
 * types, and the virtual infrastructure refresh is set to skip the VM refresh. The post list ends
 * with ApplyMergeJobSlot after ApplySaveSlot. As in the other job strategies, lockJob,
 * declareJobState, runLocalExecutable and manageJobTransporterLoad are single instances placed in
 * both lists.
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

@Component("HypervReplicationJobRunStrategy")
public class ReplicationJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the container's bean for this name under the replication job type, so the
        // runner uses the managed instance.
        jobRunnerService.register(Job.TYPE.REPLICATION, CommonConstants.HvType.HYPERV, (JobRunStrategy) this.beanFactory.getBean(this.beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REPLICATION;

        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Restricts the edit-change action to diff tracking and savepoint retention changes. The
        // other job strategies add this action without calling configure.
        applyJobEditChanges.configure(CollectionUtils.arl(new JobRunStatistics.JOB_CHANGE_TYPE[]{
                JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
                JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION}));

        // The cast requires the action created under this name to be a
        // RefreshJobVirtualInfrastructure, otherwise a ClassCastException is thrown. The skip flag
        // is set before the action is listed, so it is already in place when the action runs in
        // the main list between transporter load management and the inaccessible transporter
        // refresh.
        JobAction refreshJobVirtualInfrastructure = create(type, "RefreshJobVirtualInfrastructure");
        ((RefreshJobVirtualInfrastructure) refreshJobVirtualInfrastructure).setSkipVmRefresh(true);
        // The main list has nine actions and the post list has nine. Order matters: the post list
        // starts with applyJobEditChanges and ends with ApplySaveSlot followed by
        // ApplyMergeJobSlot.
        return new GetJobActionsResponse(
                CollectionUtils.arl(new SupportsMainRun[]{
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) refreshJobVirtualInfrastructure,
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                }),
                CollectionUtils.arl(new SupportsPostRun[]{
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) runLocalExecutable,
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
