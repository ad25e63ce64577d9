package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * What a backup from a storage snapshot knows of one VM: its vid, the VM snapshot taken before the
 * storage snapshot, whether that snapshot is already cleaned up, the integrity check made when
 * the VM was prepared, so the job object run reuses it, and the VM's copy registered in vSphere
 * from the snapshot datastore, which the data copy reads.
 */
@Getter
@Setter
@Accessors(chain = true)
public class StorageSnapshotVmInfo {
    private String vid;
    private String originalSnapshotId;
    private boolean cleanupOriginalSnapshot;
    private RunIctOnSourceObjectResponse ictOnSourceObject;
    private String registeredVmMorId;

    /**
     * Records that the VM snapshot taken before the storage snapshot was removed.
     */
    public StorageSnapshotVmInfo makeCleanupOriginalSnapshot() {
        this.cleanupOriginalSnapshot = true;
        return this;
    }
}
