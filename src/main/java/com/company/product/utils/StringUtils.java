package com.company.product.utils;

/**
 * String helpers of the server (general ones come from commons-lang3).
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isEmptyWithTrim(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** String.valueOf the object, or null for null. */
    public static String toString(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    /** "" for null, else the text. */
    public static String toEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * The text without its trailing dots (and the white space after them), so that it can be
     * embedded into a sentence that adds its own punctuation.
     */
    public static String removeLastDots(String s) {
        if (s == null) {
            return null;
        }
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == '.' || Character.isWhitespace(s.charAt(end - 1)))) {
            end--;
        }
        return s.substring(0, end);
    }

    /** Collapses two or more dots at the end of the text into one. */
    public static String removeDuplicatedEndingDots(String s) {
        if (s == null) {
            return null;
        }
        String trimmed = removeLastDots(s);
        return trimmed.length() < s.trim().length() ? trimmed + "." : s;
    }

    /**
     * Reverts the escaping vSphere applies to inventory names: %2f is '/', %5c is '\', %25 is '%'
     * (the last one last, so an escaped "%252f" becomes "%2f").
     */
    public static String unescapeVmwareUrlChars(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("%2f", "/").replace("%2F", "/")
                .replace("%5c", "\\").replace("%5C", "\\")
                .replace("%25", "%");
    }
}
