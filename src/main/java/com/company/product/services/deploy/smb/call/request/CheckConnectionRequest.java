/*
 * Carries the host names, a single user name and password for all of them, and optional proxy
 * details to SmbDeploymentService.checkConnection, which tests the hosts in list order and stops
 * at the first failure.
 */
package com.company.product.services.deploy.smb.call.request;

import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import java.util.List;

/**
 * Can the machines be reached over SMB with the credentials (through the proxy transporter, if any)?
 */
public class CheckConnectionRequest {

    /**
     * Kept as given; checkConnection throws when it is null or empty rather than returning a
     * response.
     */
    private final List<String> hosts;
    private final String username;
    private final String password;
    private final TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    public CheckConnectionRequest(List<String> hosts, String username, String password, TransporterHostProxyInfoDto transporterHostProxyInfoDto) {
        this.hosts = hosts;
        this.username = username;
        this.password = password;
        this.transporterHostProxyInfoDto = transporterHostProxyInfoDto;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public TransporterHostProxyInfoDto getTransporterHostProxyInfoDto() {
        return transporterHostProxyInfoDto;
    }
}
