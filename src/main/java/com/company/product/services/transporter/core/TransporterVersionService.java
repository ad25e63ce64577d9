package com.company.product.services.transporter.core;

import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.version.VersionService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

import static com.company.product.constants.RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER;

/**
 * Which transporter versions this server works with. Transporters ship with the server, so the version the server
 * installs is the product version: a transporter of an older build is outdated (and gets upgraded), one of a newer
 * version (first three parts) is too new. IO filter daemons have their own installer versions.
 */
@Service
public class TransporterVersionService {

    /**
     * Parts of a version compared for "too new": major.minor.patch. A newer build of the same release is accepted.
     */
    private static final int RELEASE_PARTS = 3;

    /**
     * The first version whose transporters are upgraded through their API (an update request over the transporter
     * protocol) instead of a new deployment over SSH or SMB.
     */
    public static final String UPGRADE_VIA_API_MIN_VERSION = "10.0";

    /**
     * The first version whose transporters read and write encrypted backups.
     */
    public static final String BACKUP_ENCRYPTION_MIN_VERSION = "10.5";

    public String getTransporterMinimumVersion() {
        return VersionService.getProductVersion().getVersion();
    }

    public String getTransporterMaximumVersion() {
        return VersionService.getProductVersion().getVersion();
    }

    /**
     * @param version the version a transporter reported
     * @param ignoreBuild compare the release only (major.minor.patch), so a transporter of an older build of the
     *                    current release is not outdated; false compares the build too
     */
    public static boolean isOutdated(String version, boolean ignoreBuild) {
        if (StringUtils.isEmpty(version)) {
            return false;
        }
        String current = VersionService.getProductVersion().getVersion();
        return ignoreBuild
                ? VersionComparator.compare(version, current, RELEASE_PARTS) < 0
                : VersionComparator.compare(version, current) < 0;
    }

    public static boolean isOutdated(TransporterHost th) {
        String version = getVersion(th);
        if (StringUtils.isEmpty(version)) {
            return false;
        }
        if (th.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
            return !VERSION_IO_FILTER_DAEMON_INSTALLER.contains(version)
                    && VersionComparator.compare(version, VERSION_IO_FILTER_DAEMON_INSTALLER.get(0)) < 0;
        }
        return isOutdated(version, false);
    }

    public static boolean isTooNew(TransporterHost th) {
        String version = getVersion(th);
        if (StringUtils.isEmpty(version)) {
            return false;
        }
        if (th.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
            return VersionComparator.compare(version, VERSION_IO_FILTER_DAEMON_INSTALLER.get(0)) > 0;
        }
        return VersionComparator.compare(version, VersionService.getProductVersion().getVersion(), RELEASE_PARTS) > 0;
    }

    /**
     * True when the transporter can be upgraded by sending it the new package over its own protocol. A transporter
     * that never reported a version, or an IO filter daemon, cannot.
     */
    public static boolean supportsUpgradeViaApi(TransporterHost th) {
        String version = getVersion(th);
        if (StringUtils.isEmpty(version) || th.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
            return false;
        }
        return VersionComparator.compare(version, UPGRADE_VIA_API_MIN_VERSION, 2) >= 0;
    }

    /**
     * True when the transporter is too old for encrypted backups. Unknown versions count as outdated.
     */
    public static boolean isOutdatedBackupEncryptionFeature(TransporterHost th) {
        String version = getVersion(th);
        if (StringUtils.isEmpty(version)) {
            return true;
        }
        return VersionComparator.compare(version, BACKUP_ENCRYPTION_MIN_VERSION, 2) < 0;
    }

    private static String getVersion(TransporterHost th) {
        return th == null || th.getRuntimeInfo() == null ? null : th.getRuntimeInfo().getVersion();
    }
}
