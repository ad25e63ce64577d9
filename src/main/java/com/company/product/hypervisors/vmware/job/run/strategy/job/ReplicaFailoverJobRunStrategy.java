/*
 * Supplies the job runner with the steps of a VMware replica failover job. At startup the bean
 * registers itself under the REPLICA_FAILOVER job type and the VMware hypervisor type.
 * getJobActions returns a 7-step main-run list and an 8-step post-run list. The lock,
 * storage-refresh, job-state and local-executable actions are created once and shared by both
 * lists.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.job;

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

@Component("VmwareReplicaFailoverJobRunStrategy")
public class ReplicaFailoverJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Spring runs this once after dependencies are injected into the inherited fields.
     */
    @PostConstruct
    private void init() {
        // Registers the container-managed bean for this name, which may be a proxy, instead of
        // this.
        jobRunnerService
                .register(Job.TYPE.REPLICA_FAILOVER, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Builds the shortest main-run list of these strategies, with no transporter, datastore or
     * folder refresh steps.
     */
    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {

        // Actions are created with the RECOVER_VM activity, not one named after failover.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_VM;
        // Each of these four is listed in both phases as one object, so what it holds after the
        // main run is what the post run uses.
        JobAction lockJob = create(type, "LockJob");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        // The job state is declared after execution steps are created and before the local
        // executable and storage refresh. The post run applies edit changes without configure,
        // then reports and runs RunIctAfterJobRun before the shared lock action.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) create(type, "ApplyJobEditChanges"),
                        (SupportsPostRun) runLocalExecutable,
                        (SupportsPostRun) refreshStorageInfo,
                        (SupportsPostRun) declareJobState,
                        (SupportsPostRun) create(type, "SendJobReport"),
                        (SupportsPostRun) create(type, "RunIctAfterJobRun"),
                        (SupportsPostRun) lockJob,
                        (SupportsPostRun) create(type, "ApplySaveSlot")
                )
        );
    }
}
