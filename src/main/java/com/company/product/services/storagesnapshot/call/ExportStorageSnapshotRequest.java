/*
 * Carries the inputs for exporting a storage snapshot. Lombok @Data supplies getters, setters,
 * equals, hashCode and toString, and the chained setters let the static factory fill all four
 * fields in one expression. Because the setters are public, a caller can still change any field
 * after the factory returns.
 */
package com.company.product.services.storagesnapshot.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.Job;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ExportStorageSnapshotRequest {

    public static ExportStorageSnapshotRequest exportStorageSnapshotRequest(String originalStorageVid,
                                                                            String snapshotId, Job job, StopListener stopListener) {
        return new ExportStorageSnapshotRequest()
                .setOriginalStorageVid(originalStorageVid)
                .setSnapshotId(snapshotId)
                .setJob(job)
                .setStopListener(stopListener);
    }

    private String originalStorageVid;
    private String snapshotId;
    private StopListener stopListener;
    private Job job;
}
