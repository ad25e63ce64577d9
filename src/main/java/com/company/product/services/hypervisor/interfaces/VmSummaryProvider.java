package com.company.product.services.hypervisor.interfaces;

import java.util.Collection;

/**
 * The summary shown for a machine (or a group of machines such as a vApp): power state, sizes in KB,
 * and the names of the networks and storages it uses.
 */
public interface VmSummaryProvider {

    enum POWER_STATE {
        ON,
        OFF,
        SUSPENDED,
        UNKNOWN
    }

    POWER_STATE getPowerState();

    /**
     * Provisioned size of the machine's disks, in KB.
     */
    Long getCapacityKb();

    /**
     * Size the machine's disks really use, in KB.
     */
    Long getAllocatedKb();

    Collection<String> getNetworks();

    Collection<String> getStorages();

    /**
     * The finer kind of the item within its type (for instance a template or an instance), or null.
     */
    String getSubType();
}
