/*
 * Supplies the job runner with the steps of a VMware replica failback job. At startup the bean
 * registers itself under the REPLICA_FAILBACK job type and the VMware hypervisor type.
 * getJobActions returns a 12-step main-run list and a 9-step post-run list, all built with the
 * FAILBACK activity. Five actions are created once and shared by both lists: lock, transporter
 * load, storage refresh, job state and local executable.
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

@Component("VmwareReplicaFailbackJobRunStrategy")
public class ReplicaFailbackJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Spring calls this once after injection, so the inherited registration service and bean
     * factory are ready.
     */
    @PostConstruct
    private void init() {
        // Passes the bean Spring holds under this name, possibly a proxy, rather than this.
        jobRunnerService.register(Job.TYPE.REPLICA_FAILBACK, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Returns fresh actions on each call, ordered main-run first and post-run second.
     */
    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {

        // FAILBACK is the activity every action in both lists is created with.
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.FAILBACK;

        // Each of these is put into both lists as the same object, so state kept during the main
        // run reaches the post run.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        // Held in a variable but used only in the post-run list, and without configure, unlike the
        // tape and replication strategies.
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");

        // Here the job state is declared before the lock is taken, whereas the recovery, failover
        // and tape strategies lock first. The post-run list adds RunIctAfterJobRun after the
        // report is sent and before the shared lock action runs again.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "RefreshVmFolderInfo"),
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "VmwareDetectTransporterAvailability"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) manageJobTransporterLoad,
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
