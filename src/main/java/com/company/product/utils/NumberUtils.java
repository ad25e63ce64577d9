package com.company.product.utils;

/**
 * Null-tolerant number helpers.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /** The sum as a Double; a null operand counts as 0. */
    public static Double add(Number a, Number b) {
        double x = a == null ? 0d : a.doubleValue();
        double y = b == null ? 0d : b.doubleValue();
        return x + y;
    }

    /** part as a whole percentage of total, rounded down; 0 when total is null or 0. */
    public static int percent(Number part, Number total) {
        if (part == null || total == null || total.doubleValue() == 0d) {
            return 0;
        }
        return (int) (part.doubleValue() * 100d / total.doubleValue());
    }

    /** The value as an int: a number's int value or a parsed text; the default for null or bad text. */
    public static int toInt(Object value, int defaultValue) {
        if (value instanceof Number n) {
            return n.intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException ignored) {
                // fall through to the default
            }
        }
        return defaultValue;
    }

    /** The value as a long: a number's long value or a parsed text; the default for null or bad text. */
    public static long toLong(Object value, long defaultValue) {
        if (value instanceof Number n) {
            return n.longValue();
        }
        if (value != null) {
            try {
                return Long.parseLong(value.toString().trim());
            } catch (NumberFormatException ignored) {
                // fall through to the default
            }
        }
        return defaultValue;
    }
}
