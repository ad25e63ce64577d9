/*
 * Describes one create or destroy call against a storage snapshot and is built only through its
 * two static factories. Lombok generates public getters and private chained setters, so callers
 * can read fields but cannot change a request after it is built. Each factory fixes the action in
 * the constructor and fills only the fields that action uses.
 */
package com.company.product.services.storagesnapshot.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.Job;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter(AccessLevel.PUBLIC)
@Setter(AccessLevel.PRIVATE)
@Accessors(chain = true)
public class DoStorageSnapshotActionRequest {
    public enum SNAPSHOT_ACTION {
        CREATE, DESTROY
    }

    /**
     * Final, so Lombok generates no setter for it and the action chosen by the factory cannot
     * change.
     */
    private final SNAPSHOT_ACTION action;

    private DoStorageSnapshotActionRequest(SNAPSHOT_ACTION action) {
        this.action = action;
    }

    /**
     * Sets storage vid, snapshot id and exported volume id; description, stop listener and job
     * stay null and currentRunCount stays 0.
     */
    public static DoStorageSnapshotActionRequest destroySnapshotRequest(String storageVid, String snapshotId, String exportedVolumeId) {
        return new DoStorageSnapshotActionRequest(SNAPSHOT_ACTION.DESTROY)
                .setStorageVid(storageVid)
                .setSnapshotId(snapshotId)
                .setExportedVolumeId(exportedVolumeId);
    }

    /**
     * Leaves exportedVolumeId null; that field is set only for destroy requests.
     */
    public static DoStorageSnapshotActionRequest createSnapshotRequest(String storageVid, String snapshotId, String snapshotDescription, StopListener stopListener, int currentRunCount, Job job) {
        return new DoStorageSnapshotActionRequest(SNAPSHOT_ACTION.CREATE)
                .setStorageVid(storageVid)
                .setSnapshotId(snapshotId)
                .setSnapshotDescription(snapshotDescription)
                .setStopListener(stopListener)
                .setCurrentRunCount(currentRunCount)
                .setJob(job);
    }

    private String storageVid;
    private String snapshotId;
    private String exportedVolumeId;
    private String snapshotDescription;
    private StopListener stopListener;
    private int currentRunCount;
    private Job job;

}
