package com.company.product.utils;

import java.util.Objects;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** Equality where two nulls are equal. */
    public static boolean safeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }


    /** The first argument that is not null, or null when all are. */
    @SafeVarargs
    public static <T> T firstNonNull(T... values) {
        if (values != null) {
            for (T v : values) {
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The first non-null argument; same as {@link #firstNonNull(Object[])}. */
    @SafeVarargs
    public static <T> T getNonNull(T... values) {
        return firstNonNull(values);
    }

}
