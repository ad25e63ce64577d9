/*
 * Writes the disks, partitions and database count that a file-level session's open found to the
 * item recovery log.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Logs what item recovery sessions opened, for support.
 */
@Component
public class SessionLoggingUtils {

    @Autowired
    @Qualifier("AlerterFlr")
    private Alerter alerter;

    /**
     * Logs the disks and partitions a file-level session found in the backup.
     */
    public void logFlrOpenResult(FlrOpenResult result) {
        // A null result logs nothing at all.
        if (result == null) {
            return;
        }
        FlrDisk[] disks = result.getDisks();
        // Null arrays are logged as count 0, so the summary line is written even for an empty
        // result.
        alerter.l7info("services.flr.open.result", disks == null ? 0 : disks.length,
                result.getDatabases() == null ? 0 : result.getDatabases().length);
        if (disks == null) {
            return;
        }
        // Each disk gets one line with its partition count, followed by one line per partition
        // that repeats the disk's name.
        for (FlrDisk disk : disks) {
            FlrPartition[] partitions = disk.getPartitions();
            alerter.l7info("services.flr.open.result.disk", disk.getName(), disk.getUuid(), disk.getSize(),
                    partitions == null ? 0 : partitions.length);
            if (partitions != null) {
                for (FlrPartition partition : partitions) {
                    alerter.l7info("services.flr.open.result.partition", disk.getName(), partition.getName());
                }
            }
        }
    }
}
