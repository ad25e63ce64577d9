package com.company.product.hypervisors.hpe3par.util;

import com.company.product.services.settings.VersionComparator;

/**
 * Helpers of the HPE 3PAR integration.
 */
public final class Hpe3ParUtils {

    /** The oldest HPE 3PAR OS whose WSAPI the integration uses. */
    private static final String MIN_SUPPORTED_VERSION = "3.2.2";

    private Hpe3ParUtils() {
    }

    /**
     * Whether the array's OS version (e.g. "3.3.1.648") is at least the minimum supported one.
     * An unknown version is not supported.
     */
    public static boolean isSupportedVersion(final String systemVersion) {
        if (systemVersion == null || systemVersion.isBlank()) {
            return false;
        }
        return VersionComparator.compare(systemVersion.trim(), MIN_SUPPORTED_VERSION) >= 0;
    }
}
