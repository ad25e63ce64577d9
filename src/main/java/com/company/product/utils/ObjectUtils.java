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

    /** The non-null arguments, in their order (an empty list when all are null). */
    @SafeVarargs
    public static <T> java.util.List<T> getNonNull(T... values) {
        java.util.List<T> result = new java.util.ArrayList<>();
        if (values != null) {
            for (T value : values) {
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }

}
