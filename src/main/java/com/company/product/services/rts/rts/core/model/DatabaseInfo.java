package com.company.product.services.rts.rts.core.model;

import java.util.Arrays;

/**
 * A SQL Server database found in a mounted backup: its name, the paths of its files on the original
 * server ({@code files}), and the same files in the mounted backup ({@code mountedFiles}).
 */
public class DatabaseInfo {

    private final String name;
    private final String[] files;
    private final String[] mountedFiles;

    public DatabaseInfo(String name, String[] files, String[] mountedFiles) {
        this.name = name == null ? null : name.trim();
        this.files = files == null ? new String[0] : files;
        this.mountedFiles = mountedFiles == null ? new String[0] : mountedFiles;
    }

    public String getName() {
        return name;
    }

    public String[] getFiles() {
        return files;
    }

    public String[] getMountedFiles() {
        return mountedFiles;
    }

    @Override
    public String toString() {
        return "DatabaseInfo{name='" + name + "', files=" + Arrays.toString(files) + ", mountedFiles=" + Arrays.toString(mountedFiles) + '}';
    }
}
