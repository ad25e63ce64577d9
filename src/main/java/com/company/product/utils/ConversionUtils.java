package com.company.product.utils;

/**
 * Unit conversions.
 */
public final class ConversionUtils {

    private static final long MEGABYTE = 1024L * 1024L;

    private ConversionUtils() {
    }

    /** Megabytes (binary: 1 MB = 1,048,576 bytes) to bytes. */
    public static long toBytes(long megabytes) {
        return megabytes * MEGABYTE;
    }
}
