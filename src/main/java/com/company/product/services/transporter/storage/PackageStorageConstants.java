package com.company.product.services.transporter.storage;

import java.util.List;

/**
 * What a package in the package storage is: its kind, the OS and architecture it installs on, and its form.
 */
public final class PackageStorageConstants {

    private PackageStorageConstants() {
    }

    /**
     * Folder (relative to the server's working folder) that holds the packages the server installs.
     */
    public static final String PACKAGE_STORAGE_FOLDER = "packages";

    /**
     * Dependencies of the Windows transporter that are fetched on demand when missing (Visual C++ runtimes).
     */
    public static final List<String> DEPENDENT_FILES_DOWNLOAD_SUPPORTED = List.of("vc_redist.x64.exe", "vc_redist.x86.exe");

    public enum PACKAGE_TYPE {
        TRANSPORTER,
        TRANSPORTER_JAVA,
        AGENT,
        ACTIVE_TRANSPORTER,
        BARE_METAL_RECOVERY_IMAGE,
        REAL_TIME_REPLICATION_IO_FILTER_VAIO7,
        REAL_TIME_REPLICATION_IO_FILTER_VAIO8,
        REAL_TIME_REPLICATION_JOURNAL_SERVICE,
        TRANSPORTER_OVA,
        TRANSPORTER_DISK
    }

    public enum PACKAGE_OS {
        LINUX,
        WINDOWS,
        PHYSICAL_LINUX,
        PHYSICAL_WINDOWS;

        public boolean isWindows() {
            return this == WINDOWS || this == PHYSICAL_WINDOWS;
        }
    }

    public enum PACKAGE_ARCHITECTURE {
        x86,
        x86_64
    }

    public enum PACKAGE_FORM {
        INSTALLER,
        ARCHIVE_7Z,
        ARCHIVE_ZIP,
        ISO,
        OVA,
        DISK;

        /**
         * File name extension of the form; an installer is a shell script on Linux and an executable on Windows.
         */
        public String getExtension(PACKAGE_OS os) {
            switch (this) {
                case ARCHIVE_7Z:
                    return ".7z";
                case ARCHIVE_ZIP:
                    return ".zip";
                case ISO:
                    return ".iso";
                case OVA:
                    return ".ova";
                case DISK:
                    return ".qcow2";
                case INSTALLER:
                default:
                    return os != null && os.isWindows() ? ".exe" : ".sh";
            }
        }
    }
}
