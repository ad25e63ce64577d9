package com.company.product.services.rts.util;

import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.model.HostInfo;

/**
 * Helpers of the recovery sessions that work through an agent installed on a machine.
 */
public final class RtsUtils {

    private RtsUtils() {
    }

    /**
     * How a plugin reaches the agent on the machine: the machine's address, the agent's port, key and certificate
     * fingerprint (hex), and the proxy transporter the machine is reached through.
     */
    public static TransporterHostInfo createTransporterHostInfo(HostInfo hostInfo) {
        TransporterHostInfo info = new TransporterHostInfo(hostInfo.getHost(), hostInfo.getPort())
                .setName(hostInfo.getHost())
                .setKey(DeployUtils.encodeHex(hostInfo.getKey()))
                .setFingerprint(DeployUtils.encodeHex(hostInfo.getFingerprint()));
        TransporterHostProxyInfoDto proxy = hostInfo.getTransporterHostProxyInfoDto();
        if (proxy != null) {
            info.setTransporterHostProxyInfo(new TransporterHostProxyInfo(proxy.getProxyHost(), proxy.getProxyPort(), proxy.getKey(),
                    proxy.getFingerprint(), proxy.getUuid(), proxy.isActiveDirectConnect(), proxy.getInternalPort()));
        }
        return info;
    }

    /**
     * The user name as a Windows program runs it: a name without a domain ("admin") is a local account (".\admin");
     * names with a domain ("CORP\admin", "admin@corp.local") are kept.
     */
    public static String convertUsername(String username) {
        if (username == null || username.isEmpty() || username.contains("\\") || username.contains("@")) {
            return username;
        }
        return ".\\" + username;
    }

    /**
     * Converts a path of a mounted backup ("/disk/partition/folder/file") between the ids the session
     * uses for its disks and partitions and the names the user sees: to the names when
     * {@code toNames}, else from them. Parts the resolver does not know, and the rest of the path, stay
     * as they are.
     */
    public static String convertPath(String path, FilesystemObjectNameResolver resolver, boolean toNames) {
        if (path == null || resolver == null) {
            return path;
        }
        boolean leadingSeparator = path.startsWith("/");
        String[] parts = (leadingSeparator ? path.substring(1) : path).split("/", -1);
        if (parts.length == 0 || parts[0].isEmpty()) {
            return path;
        }
        String disk = parts[0];
        String convertedDisk = toNames ? resolver.diskToName(disk) : resolver.diskFromName(disk);
        parts[0] = convertedDisk == null ? disk : convertedDisk;
        if (parts.length > 1 && !parts[1].isEmpty()) {
            String partition = parts[1];
            String convertedPartition = toNames ? resolver.partitionToName(partition) : resolver.partitionFromName(disk, partition);
            parts[1] = convertedPartition == null ? partition : convertedPartition;
        }
        return (leadingSeparator ? "/" : "") + String.join("/", parts);
    }
}
