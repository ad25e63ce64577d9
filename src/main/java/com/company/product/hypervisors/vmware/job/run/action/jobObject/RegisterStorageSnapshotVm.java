package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.BackupFromStorageSnapshotInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError295;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Before the data copy of a VMware VM whose backup reads a storage snapshot, the copy of the VM
 * in the snapshot datastore (the one AttachDatastore attached) is registered in vSphere, in the
 * VM's folder and pool on the host the datastore is attached to, for the copy to read it; the
 * cleanup after the job object's main run (or the post run) unregisters it. When it cannot be
 * registered, the job's storage snapshot policy decides: "fail on errors" fails the job object;
 * otherwise the VM is left out of the storage snapshot and its data copy reads the VM itself, as a
 * standard backup, with a warning. A VM outside a storage snapshot is skipped.
 */
@Component(RegisterStorageSnapshotVm.BEAN_NAME)
@Scope("prototype")
public class RegisterStorageSnapshotVm extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsCleanupJoRun, SupportsPostJoRun {

    public static final String BEAN_NAME = "VmwareRegisterStorageSnapshotVm";

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        try {
            if (!isUsedStorageSnapshot(context)) {
                return RunJobObjectActionResponse.skipped();
            }
            Job job = context.getJob();
            BackupFromStorageSnapshotInfo info = context.getParentContext().getActionState(BackupFromStorageSnapshotInfo.class);
            String reason = "the VM " + context.getSrcInfo().getName() + " cannot be registered from the storage snapshot datastore";
            try {
                getStorageSnapshotVmInfo(context).setRegisteredVmMorId(register(context, info));
                return RunJobObjectActionResponse.succeeded();
            } catch (Throwable t) {
                alerter.error(t);
                reason += ": " + ExceptionUtils.getMessage(t);
            }
            JobOptions options = job.getJobOptions();
            if (options != null && options.getBackupFromStorageSnapshotMode() == JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.FAIL_ON_ERRORS) {
                return RunJobObjectActionResponse.failed(reason).setCanRetry(false);
            }
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError295(job, reason));
            info.removeVmInfo(context.getSourceObject().getSourceVid());
            return RunJobObjectActionResponse.skipped(reason);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * The VM's copy registered from its configuration file on the snapshot datastore: the path of
     * the VM's file with the snapshot datastore in place of its own.
     */
    private String register(JobObjectRunContext context, BackupFromStorageSnapshotInfo info) throws Exception {
        VirtualMachine vm = getVm(context.getSourceObject().getSourceVid());
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            com.vmware.vim25.mo.VirtualMachine source = VmwareUtils.createVm(vm.getMorId(), si);
            String path = VmwareUtils.getVmPath(source);
            Task task = ((Folder) source.getParent()).registerVM_Task("[" + info.getSnapshotHypervisorStorageName() + "]" + path.substring(path.indexOf(']') + 1),
                    source.getName() + "-" + info.getStorageSnapshotName(), false, source.getResourcePool(), VmwareUtils.createHostSystem(info.getHostMorId(), si));
            if (!TaskInfoState.SUCCESS.value().equals(task.waitForTask())) {
                throw new IllegalStateException(VmwareUtils.getTaskFailureReason(task));
            }
            return ((ManagedObjectReference) task.getTaskInfo().getResult()).getValue();
        }
    }

    private VirtualMachine getVm(String vid) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return InventoryUtils.getExisting(gr, vid);
            }
        });
    }

    /**
     * Right after the job object's main run (the job's run steps reach no job object post run).
     */
    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        return postRun(request);
    }

    /**
     * Unregisters the VM's copy the run registered; its files go with the snapshot datastore.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            StorageSnapshotVmInfo vmInfo = getStorageSnapshotVmInfo(request.getContext());
            if (vmInfo == null || vmInfo.getRegisteredVmMorId() == null) {
                return RunJobObjectActionResponse.skipped();
            }
            try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, getVm(vmInfo.getVid()))) {
                VmwareUtils.createVm(vmInfo.getRegisteredVmMorId(), si).unregisterVM();
            }
            vmInfo.setRegisteredVmMorId(null);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t);
        }
    }
}
