// Stand-in for the VMware vSphere Automation SDK (vAPI runtime / CIS bindings) used by the program; no
// registry serves it. Calls are answered by the in-memory vSphere stand-in (tags from its inventory file).
package com.vmware.vapi.internal.util;

/** String helpers of the vAPI runtime. */
public final class StringUtils {

    private StringUtils() {
    }

    /** The items' string forms joined with the separator; null items give "null". */
    public static String join(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    /** The index of the n-th (1-based) occurrence of search in str, or -1. */
    public static int ordinalIndexOf(String str, String search, int ordinal) {
        if (str == null || search == null || ordinal <= 0) {
            return -1;
        }
        int index = -1;
        for (int found = 0; found < ordinal; found++) {
            index = str.indexOf(search, index + 1);
            if (index < 0) {
                return -1;
            }
        }
        return index;
    }
}
