package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Stateful;

import org.joda.time.DateTime;

/**
 * A place data is stored on: a datastore, storage container or file share of a hypervisor, or a
 * backup repository. Sizes are in bytes.
 */
public interface Storage extends Identifiable, Hierarchical, Stateful {

    /**
     * How data written to the storage is compressed.
     */
    enum COMPRESSION {
        DISABLED,
        FAST,
        BEST
    }

    /**
     * Kind of storage as shown to the user (e.g. the datastore type or the repository's storage
     * type).
     */
    String getTypeName();

    /**
     * Where the storage is (e.g. the repository location type or the datastore's host).
     */
    String getLocationName();

    COMPRESSION getCompression();

    Boolean getDeduplication();

    int getCompressionRatio();

    int getDeduplicationRatio();

    boolean isOnline();

    long getCapacity();

    long getFreeSpace();

    long getAllocated();

    long getConsumed();

    DateTime getUpdated();

    /**
     * The uuid the hypervisor or storage system gives the storage; null for storages that have
     * none.
     */
    default String getUuid() {
        return null;
    }

    /**
     * Uuid (serial number) of the storage device (LUN / volume) the storage lives on, used to map
     * it to volumes of storage arrays; null for storages not backed by a device of their own
     * (repositories, file shares, containers).
     */
    default String getStorageDeviceUuid() {
        return null;
    }
}
