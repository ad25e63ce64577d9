package com.company.product.utils;

import java.io.File;

/**
 * A short description of the resources of this server, for error reports.
 */
public final class SystemUtils {

    private SystemUtils() {
    }

    /** Memory of the JVM, processors, and the free/total space of the given folder's disk. */
    public static String getSystemInfo(String folder) {
        Runtime runtime = Runtime.getRuntime();
        File dir = new File(folder);
        StringBuilder sb = new StringBuilder();
        sb.append("memory: used ").append(RenderingUtils.prettyBytes(runtime.totalMemory() - runtime.freeMemory()))
                .append(", total ").append(RenderingUtils.prettyBytes(runtime.totalMemory()))
                .append(", max ").append(RenderingUtils.prettyBytes(runtime.maxMemory()))
                .append("; processors: ").append(runtime.availableProcessors());
        if (dir.exists()) {
            sb.append("; disk of ").append(dir.getAbsolutePath()).append(": free ")
                    .append(RenderingUtils.prettyBytes(dir.getUsableSpace()))
                    .append(" of ").append(RenderingUtils.prettyBytes(dir.getTotalSpace()));
        } else {
            sb.append("; ").append(dir.getAbsolutePath()).append(" does not exist");
        }
        return sb.toString();
    }
}
