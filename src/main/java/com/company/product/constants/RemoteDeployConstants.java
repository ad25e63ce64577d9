package com.company.product.constants;

import java.util.List;

/**
 * Versions and limits of the components the server deploys to remote hosts. Each version list
 * starts with the version the server installs; the rest are older versions that are still accepted.
 */
public final class RemoteDeployConstants {

    private RemoteDeployConstants() {
    }

    /** IO filter daemon (VMware real-time replication) installer versions. */
    public static final List<String> VERSION_IO_FILTER_DAEMON_INSTALLER = List.of("1.4.0", "1.3.0");

    /** Journal service (real-time replication) installer versions. */
    public static final List<String> VERSION_JOURNAL_SERVICE_INSTALLER = List.of("1.4.0", "1.3.0");

    /** Free space a Windows host needs before an agent is deployed: 500 MB. */
    public static final long WINDOWS_MIN_FREE_SPACE_BYTES = 500L * 1024 * 1024;
}
