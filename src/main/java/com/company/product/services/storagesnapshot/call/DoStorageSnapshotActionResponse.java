package com.company.product.services.storagesnapshot.call;

import lombok.Getter;
import lombok.ToString;

/**
 * Outcome of a snapshot action on a storage array: the snapshot it created or removed, or why it
 * failed and whether trying again may help.
 */
@Getter
@ToString
public class DoStorageSnapshotActionResponse {

    private final boolean failed;
    private String snapshotId;
    private String reason;
    private boolean canRetry;

    private DoStorageSnapshotActionResponse(boolean failed) {
        this.failed = failed;
    }

    public static DoStorageSnapshotActionResponse succeeded() {
        return new DoStorageSnapshotActionResponse(false);
    }

    public static DoStorageSnapshotActionResponse failed() {
        return new DoStorageSnapshotActionResponse(true);
    }

    public static DoStorageSnapshotActionResponse failed(String reason) {
        return new DoStorageSnapshotActionResponse(true).setReason(reason);
    }

    public DoStorageSnapshotActionResponse setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
        return this;
    }

    public DoStorageSnapshotActionResponse setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public DoStorageSnapshotActionResponse setCanRetry(boolean canRetry) {
        this.canRetry = canRetry;
        return this;
    }
}
