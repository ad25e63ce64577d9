package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.IdentifiableUuid;

/**
 * A volume (partition with a file system) of a machine's disk.
 */
public interface Volume extends IdentifiableUuid {

    /**
     * The id of the volume within its machine, stable across refreshes.
     */
    String getVolumeIdentifier();

    /**
     * Where the volume is mounted (drive letter or mount point).
     */
    String getVolumePath();

    /**
     * Space used on the volume, in KB.
     */
    Long getAllocatedInKb();

    /**
     * Whether the volume can be read through a snapshot.
     */
    Boolean getSnapshotReadSupport();

    /**
     * Whether unused blocks of the volume can be skipped.
     */
    Boolean getSkipSupport();
}
