package com.company.product.api.util;

import com.company.product.api.constants.ApiConstants;

/**
 * Helpers for API values.
 */
public final class ApiUtils {

    /** Separates the type name from the id in a vid ("JOB-12"). */
    public static final String VID_SEPARATOR = "-";

    private ApiUtils() {
    }

    /** The vid of a resource of the given API type: type name, separator, id. */
    public static String toVid(ApiConstants.TYPE type, Long id) {
        if (type == null || id == null) {
            return null;
        }
        return type.name() + VID_SEPARATOR + id;
    }
}
