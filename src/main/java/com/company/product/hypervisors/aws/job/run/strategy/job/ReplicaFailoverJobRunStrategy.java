/*
 * Supplies the actions for an AWS replica failover job and registers itself for the
 * REPLICA_FAILOVER job type on the AWS hypervisor type, creating every action under the RECOVER_VM
 * activity. getJobActions returns 6 main-run and 7 post-run actions. The main list has the same
 * members as failback but starts with LockJob, ahead of DeclareJobState.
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
 * The explicit name keeps this bean distinct from failover strategies for other hypervisor types.
 */
@Component("AwsReplicaFailoverJobRunStrategy")
public class ReplicaFailoverJobRunStrategy
    extends AbstractJobRunStrategy {

    /**
     * Registers the container-managed bean fetched by beanName, after injection has set
     * jobRunnerService and beanFactory.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(
            Job.TYPE.REPLICA_FAILOVER,
            CommonConstants.HvType.AWS,
            (JobRunStrategy) beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext jobRunContext) {
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_VM;
        // Only these three objects are reused in both the main and post lists.
        JobAction lockJob = create(type, "LockJob");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        // ApplyJobEditChanges is created inline and not configured. The post list matches
        // failback's members and order: LockJob comes after SendJobReport and RunIctAfterJobRun,
        // with only ApplySaveSlot after it.
        return new GetJobActionsResponse(
            CollectionUtils.arl(new SupportsMainRun[]{
                (SupportsMainRun) lockJob,
                (SupportsMainRun) create(type, "CreateExecutionSteps"),
                (SupportsMainRun) declareJobState,
                (SupportsMainRun) runLocalExecutable,
                (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                (SupportsMainRun) create(type, "RunExecutionSteps")
            }),
            CollectionUtils.arl(new SupportsPostRun[]{
                (SupportsPostRun) create(type, "ApplyJobEditChanges"),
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
