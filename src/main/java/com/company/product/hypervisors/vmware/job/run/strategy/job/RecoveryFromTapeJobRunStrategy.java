/*
 * Supplies the job runner with the steps of a VMware job that recovers VMs from tape. At startup
 * the bean registers itself under the tape-recovery job type and the VMware hypervisor type. The
 * tape base class calls the overridden hook, which returns a 13-step main-run list and a 10-step
 * post-run list, all built with the RECOVER_BACKUP_FROM_TAPE_TO_VM activity. Four actions are
 * created once and shared by both lists: the lock, storage-refresh, job-state and local-executable
 * actions. The edit-changes action is set up before it goes into the post-run list.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.reporting.JobRunStatistics;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.SupportsMainRun;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;
import com.company.product.services.job.run.processing.strategy.job.tape.AbstractRecoveryFromTapeJobRunStrategy;
import com.company.product.utils.CollectionUtils;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component("VmwareRecoveryFromTapeJobRunStrategy")
public class RecoveryFromTapeJobRunStrategy extends AbstractRecoveryFromTapeJobRunStrategy {

    /**
     * Spring runs this once after injection, so the inherited jobRunnerService and beanFactory are
     * set by the time registration happens.
     */
    @PostConstruct
    private void init() {
        // Registers the container's bean for this name instead of this, so the runner gets the
        // object Spring manages, which may be a proxy.
        jobRunnerService
                .register(Job.TYPE.RECOVERY_VMS_FROM_TAPE, CommonConstants.HvType.VMWARE, (JobRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Fills in the hook from the tape base class; unlike getJobActions elsewhere, it receives no
     * run context, so the list is the same for every run.
     */
    @Override
    public GetJobActionsResponse getRecoveryFromTapeToVmJobActions() {

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP_FROM_TAPE_TO_VM;
        // Each of these four is listed in both phases, so one instance carries its state from the
        // main run into the post run; creating one of them again in the post-run list would give a
        // fresh object instead.
        JobAction lockJob = create(type, "LockJob");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");

        // Configured once here, so the object placed in the post-run list already has its
        // change-type list set.
        JobAction applyJobEditChanges = create(type, "ApplyJobEditChanges");
        // Only SAVEPOINT_RETENTION is passed; the replication strategy passes DIFF_TRACKING as
        // well.
        applyJobEditChanges.configure(CollectionUtils.arl(JobRunStatistics.JOB_CHANGE_TYPE.SAVEPOINT_RETENTION));

        // In the main run, tape cartridge ordering comes right after execution steps are created
        // and before metadata, storage and datastore checks. In the post run, edit changes are
        // applied first, then cartridges are ejected and tape resources unlocked. The
        // transporter-load action is created inline and appears only in the post-run list, so it
        // has no main-run counterpart to share state with.
        return new GetJobActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainRun) lockJob,
                        (SupportsMainRun) create(type, "CreateExecutionSteps"),
                        (SupportsMainRun) create(type, "CreateTapeCartridgeExecutionOrder"),
                        (SupportsMainRun) create(type, "UpdateOriginalMetadata"),
                        (SupportsMainRun) refreshStorageInfo,
                        (SupportsMainRun) create(type, "VmwareCheckDatastoreSpace"),
                        (SupportsMainRun) declareJobState,
                        (SupportsMainRun) runLocalExecutable,
                        (SupportsMainRun) create(type, "RefreshVmFolderInfo"),
                        (SupportsMainRun) create(type, "RefreshJobVirtualInfrastructure"),
                        (SupportsMainRun) create(type, "VmwareDetectTransporterAvailability"),
                        (SupportsMainRun) create(type, "CreatePluginJobServiceInstance"),
                        (SupportsMainRun) create(type, "RunExecutionSteps")
                ),
                CollectionUtils.arl(
                        (SupportsPostRun) applyJobEditChanges,
                        (SupportsPostRun) create(type, "EjectTapeCartridge"),
                        (SupportsPostRun) create(type, "UnlockTapeResources"),
                        (SupportsPostRun) create(type, "ManageJobTransporterLoad"),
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
