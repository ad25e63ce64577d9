package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.List;

/**
 * An inventory item backups are taken of: it keeps its recovery points, oldest first.
 */
public interface HasSavepoints {

    List<Savepoint> getSavepoints();

    /**
     * The newest recovery point, or null when there is none.
     */
    Savepoint getLastSavepoint();

    /**
     * The uuid of the newest recovery point, or null when there is none.
     */
    String getLastSavepointUuid();

    /**
     * The newest recovery point that records a root disk, or null when none does.
     */
    default Savepoint getLastSavepointHasRootDisk() {
        List<Savepoint> savepoints = getSavepoints();
        if (savepoints != null) {
            for (int i = savepoints.size() - 1; i >= 0; i--) {
                if (savepoints.get(i).hasRootDisk()) {
                    return savepoints.get(i);
                }
            }
        }
        return null;
    }

    /**
     * The uuid of the newest recovery point that records a root disk, or null when none does.
     */
    default String getLastSavepointHasRootDiskUuid() {
        Savepoint savepoint = getLastSavepointHasRootDisk();
        return savepoint == null ? null : savepoint.getUuid();
    }

    /**
     * Whether the item's backups record which disk is the root disk (only AWS items do).
     */
    default boolean supportsRootDisk() {
        return false;
    }

    /**
     * Whether the item has a root disk recorded; false where root disks are not recorded.
     */
    default boolean hasRootDisk() {
        return false;
    }
}
