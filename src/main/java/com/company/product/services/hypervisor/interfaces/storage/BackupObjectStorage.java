package com.company.product.services.hypervisor.interfaces.storage;

import com.company.product.services.core.model.Identifiable;

/**
 * A storage that holds backup objects (a backup repository, tape storage).
 */
public interface BackupObjectStorage extends Identifiable {

    /**
     * Whether the storage reports a fixed capacity (cloud object stores do not).
     */
    default boolean hasCapacity() {
        return true;
    }
}
