package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.services.core.annotations.N;

/**
 * Conversions between the server's and the plugins' item recovery constants.
 */
public final class CommonSessionServiceUtils {

    private CommonSessionServiceUtils() {
    }

    /**
     * The plugins' application type of the same name; null for none.
     */
    @N
    public static FlrConstants.APP_TYPE convertApplicationType(@N com.company.product.services.flr.FlrConstants.APP_TYPE applicationType) {
        return applicationType == null ? null : FlrConstants.APP_TYPE.valueOf(applicationType.name());
    }
}
