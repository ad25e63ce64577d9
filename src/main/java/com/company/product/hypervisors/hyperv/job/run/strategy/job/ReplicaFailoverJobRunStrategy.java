/*
 * Supplies the ordered action lists for Hyper-V replica failover job runs and registers itself
 * with the job runner service for that job type and the Hyper-V type at startup. It has the same
 * two-phase shape as the failback strategy, but all actions are tagged with the VM recovery
 * activity. In place of transporter load management it uses a storage info refresh, and it has no
 * inaccessible transporter refresh step. Four actions are single instances listed in both the main
 * run and the post run.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.job;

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

@Component("HypervReplicaFailoverJobRunStrategy")
public class ReplicaFailoverJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the container's bean for this name rather than this, so the runner uses the
        // managed instance.
        jobRunnerService.register(Job.TYPE.REPLICA_FAILOVER, CommonConstants.HvType.HYPERV, (JobRunStrategy) this.beanFactory.getBean(this.beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {
        // The failover actions carry RECOVER_VM as their activity; no failover-specific value is
        // used here.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_VM;

        JobAction lockJob = create(type, "LockJob");
        // refreshStorageInfo takes the position held by the transporter-load action in the
        // failback and replication strategies, just after runLocalExecutable in the main list.
        // Like the other three variables, it is one instance added to both lists.
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        // ApplyJobEditChanges is created inline because it appears only in the post list, and
        // there it runs first. The shared actions then appear in roughly the reverse of their
        // main-run order, ending with lockJob and ApplySaveSlot.
        return new GetJobActionsResponse(
                CollectionUtils.arl(new SupportsMainRun[]{
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                }),
                CollectionUtils.arl(new SupportsPostRun[]{
                        (SupportsPostRun) create(type, "ApplyJobEditChanges"),
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                })
        );
    }
}
