/*
 * The run walks a copy of the VM entries in the BackupFromStorageSnapshotInfo and creates one
 * named snapshot per VM through the hypervisor discovery service. It stores each snapshot id on
 * that VM's entry, and removes and fails each VM whose snapshot could not be made. Both run and
 * postRun get the same info from the job run context through getBackupFromStorageSnapshotInfo,
 * which is how the ids reach the cleanup. Any throwable outside the per-VM handling fails the
 * whole action through handleActionFailed.
 */
package com.company.product.hypervisors.vmware.job.run.action.job.storagesnapshot;

import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.AbstractStorageSnapshotAction;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.BackupFromStorageSnapshotInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Snapshots each VMware VM of a backup from a storage snapshot just before the storage snapshot is
 * taken, so the storage snapshot holds a consistent (quiesced when the job is application-aware)
 * state of every VM; the VM snapshot ids are kept for their removal right after the storage
 * snapshot. A VM that cannot be snapshotted is failed and left out. The post run removes the VM
 * snapshots a failed or stopped run left.
 */
@Component(StorageSnapshotCreateVmSnapshot.BEAN_NAME)
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class StorageSnapshotCreateVmSnapshot extends AbstractStorageSnapshotAction implements SupportsPostRun {

    public static final String BEAN_NAME = "VmwareStorageSnapshotCreateVmSnapshot";

    /**
     * The snapshot name is this prefix plus the job execution id, so execution 42 gives
     * "StorageSnapshot-42". Every VM snapshotted in one run carries the same name.
     */
    static final String SNAPSHOT_NAME_PREFIX = "StorageSnapshot-";

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Override
    public RunJobActionResponse run(RunJobActionRequest request) {
        JobRunContext jobRunContext = request.getContext();
        Job job = jobRunContext.getJob();
        try {
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            if (isSkipStorageSnapshotAction(jobRunContext)) {
                return RunJobActionResponse.skipped();
            }
            BackupFromStorageSnapshotInfo info = getBackupFromStorageSnapshotInfo(jobRunContext);
            JobOptions options = job.getJobOptions();
            // Quiesce only when the options exist and an application-aware mode other than NONE is
            // set. Null options or a null mode give a non-quiesced snapshot.
            boolean quiesce = options != null && options.getApplicationAwareMode() != null
                    && options.getApplicationAwareMode() != JobOptions.APP_AWARE_MODE.NONE;
            // Loops over a copy of the values because removeVmInfo changes the map during the
            // loop.
            for (StorageSnapshotVmInfo vmInfo : new ArrayList<>(info.getVms().values())) {
                if (jobRunContext.isStopped()) {
                    // On a stop the storage snapshot is cleaned up first. Snapshot ids already
                    // stored for earlier VMs stay in the info.
                    cleanupStorageSnapshot(job, jobRunContext);
                    return RunJobActionResponse.stopped();
                }
                // The lookup may give null or an item of another type, and the pattern check below
                // rejects both.
                Object item = InventoryUtils.get(gr, vmInfo.getVid());
                // This inner try keeps one VM's failure from ending the loop. The VM is dropped
                // and the next one is tried.
                try {
                    if (!(item instanceof VirtualMachine vm)) {
                        throw new IllegalStateException("the VM " + vmInfo.getVid() + " is not in the inventory");
                    }
                    DoVmSnapshotActionResponse response = hypervisorDiscoveryService.doVmSnapshotAction(new DoVmSnapshotActionRequest()
                            .setVirtualMachine(vm)
                            .setAction(DoVmSnapshotActionRequest.ACTION.CREATE)
                            .setSnapshotName(SNAPSHOT_NAME_PREFIX + jobRunContext.getJobExecutionId())
                            .setQuiesce(quiesce));
                    // A null response or a missing snapshot id counts as a failed snapshot and
                    // goes to the catch below.
                    if (response == null || response.getSnapshotId() == null) {
                        throw new IllegalStateException("no snapshot of " + vm.getName() + " was created");
                    }
                    // The id is stored only after a confirmed create, so a failed VM never carries
                    // a snapshot id.
                    vmInfo.setOriginalSnapshotId(response.getSnapshotId());
                } catch (Throwable t) {
                    alerter.error(t);
                    // Removing the entry keeps later storage snapshot steps away from this VM, and
                    // failedActionForSourceVm marks it failed on its own.
                    info.removeVmInfo(vmInfo.getVid());
                    failedActionForSourceVm(jobRunContext, vmInfo.getVid());
                }
            }
            if (info.getVms().isEmpty()) {
                // If every VM was removed the action fails rather than skips, because there is
                // nothing left to back up.
                return handleActionFailed(job, jobRunContext, "no source VM could be snapshotted");
            }
            return RunJobActionResponse.succeeded();
        } catch (Throwable t) {
            // Reached for errors outside the loop, such as assertSupportedJob rejecting the job
            // type or the info lookup failing.
            alerter.error(t);
            return handleActionFailed(job, jobRunContext, t.getMessage());
        }
    }

    @Override
    public RunJobActionResponse postRun(RunJobActionRequest request) {
        JobRunContext jobRunContext = request.getContext();
        BackupFromStorageSnapshotInfo info = getBackupFromStorageSnapshotInfo(jobRunContext);
        // With no storage snapshot info in the context there are no snapshot ids to remove.
        if (info == null) {
            return RunJobActionResponse.skipped();
        }
        cleanupVmSnapshot(jobRunContext.getJob(), info);
        return RunJobActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobRunContext jobRunContext) {
        return 1;
    }

    @Override
    public int getPostRunWeight(JobRunContext jobRunContext) {
        return 1;
    }
}
