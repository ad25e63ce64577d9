package com.company.product.services.rts.util;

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
}
