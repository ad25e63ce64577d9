/*
 * Reports the outcome of a snapshot export, using RESULT as the status and the other fields for
 * details. The factories set only the result and the optional reason. Callers fill volumeWwn,
 * exportedVolumeId and targetIscsi through the chained setters.
 */
package com.company.product.services.storagesnapshot.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ExportStorageSnapshotResponse {

    public enum RESULT {SUCCEEDED, FAILED}

    public static ExportStorageSnapshotResponse succeeded() {
        return new ExportStorageSnapshotResponse().setResult(RESULT.SUCCEEDED);
    }

    /**
     * Leaves reason null; use the overload below to record why the export failed.
     */
    public static ExportStorageSnapshotResponse failed() {
        return new ExportStorageSnapshotResponse().setResult(RESULT.FAILED);
    }

    public static ExportStorageSnapshotResponse failed(String reason) {
        return new ExportStorageSnapshotResponse().setResult(RESULT.FAILED).setReason(reason);
    }

    /**
     * Compares from the constant side, so an instance built without a factory (result still null)
     * returns false here and from isFailed.
     */
    public boolean isSucceeded() {
        return RESULT.SUCCEEDED.equals(result);
    }

    public boolean isFailed() {
        return RESULT.FAILED.equals(result);
    }

    private RESULT result;
    private String volumeWwn;
    private String exportedVolumeId;
    private String targetIscsi;
    private String reason;
}
