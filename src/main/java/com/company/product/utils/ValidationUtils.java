package com.company.product.utils;

import com.company.product.services.i18n.LangPlatformComponents;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Argument checks of the facades. A failed check throws an IllegalArgumentException whose message
 * is the localized text of the given key with its parameters.
 */
public final class ValidationUtils {

    /** A vid: a type name, a dash, then the numeric id ("JOB-12", "BACKUP_OBJECT-3"). */
    private static final Pattern VID = Pattern.compile("^\\S+-\\d+$");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    private ValidationUtils() {
    }

    public static boolean isValidId(Long id) {
        return id != null && id > 0;
    }

    public static boolean isValidVid(String vid) {
        return vid != null && VID.matcher(vid).matches();
    }

    public static void assertNotNull(Object value, String errorKey, Object... params) {
        if (value == null) {
            fail(errorKey, params);
        }
    }

    /** Fails for null, an empty or blank text, an empty collection, map or array. */
    public static void assertNotEmpty(Object value, String errorKey, Object... params) {
        if (value == null
                || (value instanceof CharSequence cs && cs.toString().trim().isEmpty())
                || (value instanceof Collection<?> c && c.isEmpty())
                || (value instanceof Map<?, ?> m && m.isEmpty())
                || (value.getClass().isArray() && Array.getLength(value) == 0)) {
            fail(errorKey, params);
        }
    }

    /** A positive id, or every id of a non-empty array or collection of ids. */
    public static void assertValidId(Object value, String errorKey, Object... params) {
        if (value instanceof Long id) {
            if (!isValidId(id)) {
                fail(errorKey, params);
            }
            return;
        }
        if (value instanceof Number n) {
            if (n.longValue() <= 0) {
                fail(errorKey, params);
            }
            return;
        }
        if (value instanceof Collection<?> c) {
            assertNotEmpty(c, errorKey, params);
            for (Object o : c) {
                assertValidId(o, errorKey, params);
            }
            return;
        }
        if (value != null && value.getClass().isArray()) {
            int len = Array.getLength(value);
            if (len == 0) {
                fail(errorKey, params);
            }
            for (int i = 0; i < len; i++) {
                assertValidId(Array.get(value, i), errorKey, params);
            }
            return;
        }
        fail(errorKey, params);
    }

    public static void assertNullOrValidId(Long id, String errorKey, Object... params) {
        if (id != null && !isValidId(id)) {
            fail(errorKey, params);
        }
    }

    public static void assertValidVid(String vid, String errorKey, Object... params) {
        if (!isValidVid(vid)) {
            fail(errorKey, params);
        }
    }

    public static void assertNullOrValidVid(String vid, String errorKey, Object... params) {
        if (vid != null && !isValidVid(vid)) {
            fail(errorKey, params);
        }
    }

    public static void assertValidEmail(String email, String errorKey, Object... params) {
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            fail(errorKey, params);
        }
    }

    /**
     * Checks min &lt;= size &lt;= max, where size is the number for a number, the length for a text,
     * and the element count for a collection, map or array. Null fails.
     */
    public static void assertInRange(Object value, long min, long max, String errorKey, Object... params) {
        long size;
        if (value instanceof Number n) {
            size = n.longValue();
        } else if (value instanceof CharSequence cs) {
            size = cs.length();
        } else if (value instanceof Collection<?> c) {
            size = c.size();
        } else if (value instanceof Map<?, ?> m) {
            size = m.size();
        } else if (value != null && value.getClass().isArray()) {
            size = Array.getLength(value);
        } else {
            fail(errorKey, params);
            return;
        }
        if (size < min || size > max) {
            fail(errorKey, params);
        }
    }

    /** At least one of the flags is TRUE. */
    public static void assertOneTrue(Boolean[] flags, String errorKey, Object... params) {
        if (flags != null) {
            for (Boolean flag : flags) {
                if (Boolean.TRUE.equals(flag)) {
                    return;
                }
            }
        }
        fail(errorKey, params);
    }

    private static void fail(String errorKey, Object... params) {
        throw new IllegalArgumentException(LangPlatformComponents.get(errorKey, params));
    }
}
