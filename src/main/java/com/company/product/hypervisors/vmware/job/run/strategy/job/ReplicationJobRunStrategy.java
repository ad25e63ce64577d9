/*
 * Supplies the job runner with the steps of a VMware replication job. At startup the bean
 * registers itself under the REPLICATION job type and the VMware hypervisor type. getJobActions
 * returns a 14-step main-run list and a 10-step post-run list, all built with the REPLICATION
 * activity. Five actions are created once and shared by both lists: lock, transporter load,
 * storage refresh, job state and local executable. A fault-tolerance check runs early in the main
 * run, and the post run ends with two slot actions.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("VmwareReplicationJobRunStrategy")
public class ReplicationJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Spring calls this once after injection, so registration can use the inherited
     * jobRunnerService and beanFactory.
     */
    @PostConstruct
    private void init() {
        // Hands the runner the bean Spring holds under this name, which may be a proxy, rather
        // than this.
        jobRunnerService
                .register(Job.TYPE.REPLICATION, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Creates all actions anew on each call and reuses the shared variables across both lists.
     */
    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.REPLICATION;

        // These five each appear in both lists as the same instance, so their main-run state is
        // carried into the post run.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        // Used only in the main run, third in order: after the job state is declared and the lock
        // is taken, but before any execution steps are created.
        JobAction enforceSourceFTVmCheck = create(type, "VmwareEnforceSourceFaultToleranceVmsCheck");

        // Set up before it is listed, so the post-run list receives an object already configured
        // with both change types.
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Two change types are passed, DIFF_TRACKING and SAVEPOINT_RETENTION; the tape strategy
        // passes only SAVEPOINT_RETENTION.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.DIFF_TRACKING,
                JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // As in failback, the job state is declared before the lock. The main run checks datastore
        // space after the folder refresh and before the local executable and transporter load. The
        // post run mirrors failback through RunIctAfterJobRun and the shared lock action, then
        // appends ApplyMergeJobSlot after ApplySaveSlot, making it the last step.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) enforceSourceFTVmCheck,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "RefreshVmFolderInfo"),
                        (SupportsMainRun) create(type, "VmwareCheckDatastoreSpace"),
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
                        (SupportsPostRun) create(type, "ApplySaveSlot"),
                        (SupportsPostRun) create(type, "ApplyMergeJobSlot")
                )
        );
    }
}
