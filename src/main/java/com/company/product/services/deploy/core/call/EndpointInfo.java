package com.company.product.services.deploy.core.call;

import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The remote host a package is deployed to: its address and port, how to sign in, how it is reached (SSH or SMB)
 * and its OS, and the proxy transporter it is reached through, if any.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class EndpointInfo {

    private String hostname;
    private Integer port;
    private EntranceCredentials credentials;
    private PackageDeploymentService.ENDPOINT_TYPE endpointType = PackageDeploymentService.ENDPOINT_TYPE.SSH;
    private PackageDeploymentService.OS os = PackageDeploymentService.OS.LINUX;
    private TransporterHostProxyInfoDto transporterHostProxyInfoDto;

    @Override
    public String toString() {
        return "EndpointInfo{" + hostname + ":" + port + ", " + endpointType + ", " + os + ", credentials=" + credentials + '}';
    }
}
