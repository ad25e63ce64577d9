package com.company.product.services.storagesnapshot.integration;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;

/**
 * The hypervisor side of backups from storage snapshots (one bean per hypervisor type): whether
 * a VM's storage can be snapshotted on its array, and the VM snapshots taken for it.
 */
public interface StorageSnapshotServiceIntegration {

    /**
     * Whether the storage of the VM is on an array that can take storage snapshots, and which.
     */
    GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(VirtualMachine vm);

    /**
     * The VM snapshot taken for the storage snapshot was removed: it is no longer reported as a
     * leftover (volatile) object of the job.
     */
    void reportRemovalSnapshotVolatileObject(Job job, VirtualMachine vm, String snapshotId);

    /**
     * True when every source VM of the run is a template (templates need no VM snapshot).
     */
    boolean isAllSourceVmTemplate(JobRunContext jobRunContext);
}
