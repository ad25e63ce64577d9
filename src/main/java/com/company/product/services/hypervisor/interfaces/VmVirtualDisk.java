package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

import java.util.Collections;
import java.util.List;

/**
 * A disk of a machine (in the inventory or in a recovery point). Sizes are in KB.
 */
public interface VmVirtualDisk extends Identifiable, Hierarchical {

    /**
     * The id of the disk within its machine, stable across refreshes; disks of a machine and of its
     * recovery points are matched by it.
     */
    String getDiskIdentifier();

    Long getCapacityInKb();

    Long getAllocatedInKb();

    /**
     * Whether the disk can be processed (backed up, replicated).
     */
    boolean isValid();

    /**
     * The volumes on the disk, where the inventory knows them (physical machines); empty
     * otherwise.
     */
    default List<? extends Volume> getVolumes() {
        return Collections.emptyList();
    }

    /**
     * Whether the disk is shared by the nodes of a cluster; false where the inventory does not
     * know cluster disks.
     */
    default boolean isClusterDisk() {
        return false;
    }

    /**
     * The SCSI address of the disk on its controller, or null where the hypervisor does not report one.
     */
    default String getScsiId() {
        return null;
    }
}
