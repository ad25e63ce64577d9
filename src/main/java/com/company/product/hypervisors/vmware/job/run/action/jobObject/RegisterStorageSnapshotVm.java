package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.BackupFromStorageSnapshotInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError295;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before the data copy of a VMware VM whose backup reads a storage snapshot, the copy of the VM
 * in the snapshot datastore must be registered in vSphere for the copy to read it (and is
 * unregistered in the post run). The vSphere connection of this server offers no VM registration,
 * so a VM in a storage snapshot is handled by the job's storage snapshot policy: "fail on errors"
 * fails the job object; otherwise the VM is left out of the storage snapshot and its data copy
 * reads the VM itself, as a standard backup, with a warning. A VM outside a storage snapshot is
 * skipped.
 */
@Component(RegisterStorageSnapshotVm.BEAN_NAME)
@Scope("prototype")
public class RegisterStorageSnapshotVm extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsPostJoRun {

    public static final String BEAN_NAME = "VmwareRegisterStorageSnapshotVm";

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        try {
            if (!isUsedStorageSnapshot(context)) {
                return RunJobObjectActionResponse.skipped();
            }
            Job job = context.getJob();
            String reason = "the VM " + context.getSrcInfo().getName() + " cannot be registered from the storage snapshot datastore";
            JobOptions options = job.getJobOptions();
            if (options != null && options.getBackupFromStorageSnapshotMode() == JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.FAIL_ON_ERRORS) {
                return RunJobObjectActionResponse.failed(reason).setCanRetry(false);
            }
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError295(job, reason));
            BackupFromStorageSnapshotInfo info = context.getParentContext().getActionState(BackupFromStorageSnapshotInfo.class);
            info.removeVmInfo(context.getSourceObject().getSourceVid());
            return RunJobObjectActionResponse.skipped(reason);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * Nothing was registered, so nothing is unregistered.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        return RunJobObjectActionResponse.skipped();
    }
}
