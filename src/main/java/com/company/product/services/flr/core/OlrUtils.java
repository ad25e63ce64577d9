package com.company.product.services.flr.core;

import com.company.product.services.flr.core.model.ItemRecoveryOperation;

import java.util.Collection;

/**
 * Helpers for object-level (application) recovery inside item recovery sessions.
 */
public final class OlrUtils {

    private OlrUtils() {
    }

    /**
     * Whether the operation keeps its session from expiring: a prolongable one still in progress.
     */
    public static boolean isProlongableOperationInProgress(ItemRecoveryOperation operation) {
        return operation != null && operation.isProlongable() && operation.isInProgress();
    }

    /**
     * The paths made relative to the application session's root {@code olrPath} (the root itself
     * becomes "/"); paths outside the root stay as they are.
     */
    public static String[] olrAbsoluteToRelative(String olrPath, Collection<String> paths) {
        String[] result = new String[paths.size()];
        int i = 0;
        for (String path : paths) {
            result[i++] = olrAbsoluteToRelative(olrPath, path);
        }
        return result;
    }

    public static String olrAbsoluteToRelative(String olrPath, String path) {
        if (olrPath == null || path == null || !path.startsWith(olrPath)
                || (path.length() > olrPath.length() && !olrPath.endsWith("/")
                        && path.charAt(olrPath.length()) != '/')) {
            return path;
        }
        String relative = path.substring(olrPath.length());
        return relative.isEmpty() ? "/" : relative;
    }
}
