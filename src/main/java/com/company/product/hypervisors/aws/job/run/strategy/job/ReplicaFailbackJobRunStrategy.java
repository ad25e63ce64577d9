/*
 * Supplies the actions for an AWS replica failback job and registers itself for the
 * REPLICA_FAILBACK job type on the AWS hypervisor type. getJobActions creates every action under
 * the FAILBACK activity and returns 6 main-run actions, none of them transporter-related, plus 7
 * post-run actions.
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
 * The explicit name separates this bean from failback strategies for other hypervisor types.
 */
@Component("AwsReplicaFailbackJobRunStrategy")
public class ReplicaFailbackJobRunStrategy
    extends AbstractJobRunStrategy {

    /**
     * Registers the bean that beanFactory holds under beanName, rather than this, once injection
     * has finished.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(
            Job.TYPE.REPLICA_FAILBACK,
            CommonConstants.HvType.AWS,
            (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FAILBACK;
        // LockJob, DeclareJobState and RunLocalExecutable are each one object placed in both
        // lists.
        JobAction lockJob = create(type, "LockJob");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        // Held in a variable but, unlike in backup and replication, never configured. It appears
        // only in the post list.
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");

        // DeclareJobState comes before LockJob in the main list, the reverse of the backup,
        // recovery and failover order. In the post list, LockJob is followed only by
        // ApplySaveSlot.
        return new GetJobActionsResponse(
            CollectionUtils.arl(new SupportsMainRun[]{
                (SupportsMainRun) declareJobState,
                (SupportsMainRun) lockJob,
                (SupportsMainRun) create(type, "CreateExecutionSteps"),
                (SupportsMainRun) runLocalExecutable,
                (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                (SupportsMainRun) create(type, "RunExecutionSteps")
            }),
            CollectionUtils.arl(new SupportsPostRun[]{
                (SupportsPostRun) applyJobEditChanges,
                (SupportsPostRun) runLocalExecutable,
                (SupportsPostRun) declareJobState,
                (SupportsPostRun) create(type, "SendJobReport"),
                (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                (SupportsPostRun) lockJob,
                (SupportsPostRun) create(type, "ApplySaveSlot")
            })
        );
    }
}
