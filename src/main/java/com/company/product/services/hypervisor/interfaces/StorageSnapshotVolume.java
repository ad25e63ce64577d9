package com.company.product.services.hypervisor.interfaces;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;

/**
 * A volume (or LUN) of a storage array that hypervisor storage lives on and that array snapshots are
 * taken of.
 */
public interface StorageSnapshotVolume extends Identifiable, Hierarchical {

    String getVolumeName();

    /**
     * The kind of array the volume belongs to.
     */
    CommonConstants.StorageSnapshotDeviceType getDeviceType();
}
