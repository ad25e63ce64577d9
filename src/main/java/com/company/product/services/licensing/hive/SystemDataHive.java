package com.company.product.services.licensing.hive;

import com.company.product.services.licensing.core.model.LicensingState;

/**
 * Storage of the licensing counters outside the database.
 */
public interface SystemDataHive {

    /**
     * @return the stored counters, or null when they cannot be read
     */
    HiveLicensingState load();

    void save(LicensingState state);
}
