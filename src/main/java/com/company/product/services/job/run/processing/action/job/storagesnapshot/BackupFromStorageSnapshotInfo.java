/*
 * Holds the mutable per-run record of a storage-snapshot backup: the array and its snapshot, the
 * hypervisor-side datastores, the host, iSCSI targets and the per-VM details keyed by VM vid.
 * Lombok generates chained getters and setters, plus a toString that leaves out the VM map.
 */
package com.company.product.services.job.run.processing.action.job.storagesnapshot;

import com.company.product.constants.CommonConstants;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class BackupFromStorageSnapshotInfo {

    private CommonConstants.StorageSnapshotDeviceType storageType;
    private String storageVid;
    private String storageName;
    private String storageSnapshotId;
    private String storageSnapshotName;
    private String exportedVolumeId;
    @ToString.Exclude
    private ConcurrentMap<String, StorageSnapshotVmInfo> vms;


    private String originalHypervisorStorageVid;
    private String originalHypervisorStorageName;

    private String snapshotHypervisorStorageId;
    private String snapshotHypervisorStorageName;

    private String hostMorId;

    private List<String> iscsiTargets;

    private String snapshotVolumeWwn;

    /**
     * Both helpers require vms to have been set; a null map throws here.
     */
    public StorageSnapshotVmInfo getStorageSnapshotVmInfo(final String vmVid) {
        return getVms().get(vmVid);
    }

    /**
     * Removal is synchronized on this object; lookups use the concurrent map directly.
     */
    public synchronized void removeVmInfo(final String vmVid) {
        getVms().remove(vmVid);
    }
}
