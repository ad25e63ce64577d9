package com.company.product.hypervisors.nas.util;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;

/**
 * Helpers of the NAS integration.
 */
public final class NasUtils {

    /** The one group every file share is listed under ("All file shares"), seeded with id 1. */
    private static final Long ALL_FILE_SHARES_GROUP_ID = 1L;

    private NasUtils() {
    }

    /**
     * The group a file share of the discovery item belongs to. Shares are not grouped by kind, so
     * this is the group of all file shares; the returned instance only carries the id.
     */
    public static NasGroup getNasGroup(final NasDiscoveryItem di) {
        return new NasGroup().setId(ALL_FILE_SHARES_GROUP_ID);
    }
}
