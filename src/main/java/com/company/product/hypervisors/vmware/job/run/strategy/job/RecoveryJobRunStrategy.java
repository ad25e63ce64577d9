/*
 * Supplies the job runner with the steps of a VMware VM recovery job. At startup the bean
 * registers itself under the RECOVERY_VMS job type and the VMware hypervisor type. getJobActions
 * returns a 16-step main-run list and a 9-step post-run list, all built with the RECOVER_BACKUP
 * activity except one. Five actions are created once and shared by both lists: lock, transporter
 * load, storage refresh, job state and local executable. The isolated network created in the main
 * run is paired with a destroy action that the post-run list fetches directly from the bean
 * factory.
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

@Component("VmwareRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {

    /**
     * Spring invokes this once after dependencies are injected; registration uses the inherited
     * jobRunnerService and beanFactory.
     */
    @PostConstruct
    private void init() {
        // Hands the runner the container's bean under this name rather than this, which may be a
        // proxy around the instance.
        jobRunnerService
                .register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Builds a new set of actions on every call; the same five variables are reused across both
     * lists.
     */
    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;
        // These five instances each appear once in the main list and once in the post list, so any
        // state one gathers during the main run is what its post-run entry sees.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        // The main run scans the backup data and takes transporter load before the infrastructure
        // refreshes, then creates the isolated network just before the execution steps run. In the
        // post run, the destroy action is looked up by the bean name VmwareDestroyIsolatedNetwork
        // instead of through create, so it is not built with the RECOVER_BACKUP activity. If that
        // bean does not implement SupportsPostRun, the cast throws ClassCastException.
        // ApplyJobEditChanges is used here without configure.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "UpdateOriginalMetadata"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "VmwareCheckDatastoreSpace"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(type, "ScanBackupDataBeforeRecovery"),
                        (SupportsMainRun) manageJobTransporterLoad,
                        (SupportsMainRun) create(type, "RefreshVmFolderInfo"),
                        (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(type, "RefreshInaccessibleTransporter"),
                        (SupportsMainRun) create(type, "VmwareDetectTransporterAvailability"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "VmwareCreateIsolatedNetwork"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) create(type, "ApplyJobEditChanges"),
                        (SupportsPostRun) manageJobTransporterLoad,
                        (SupportsPostRun) beanFactory.getBean("VmwareDestroyIsolatedNetwork"),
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
