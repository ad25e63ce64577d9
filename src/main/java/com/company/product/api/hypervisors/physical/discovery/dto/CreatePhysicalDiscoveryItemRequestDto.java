package com.company.product.api.hypervisors.physical.discovery.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * New physical machines: host holds one or more host names or addresses, comma separated; type is
 * WINDOWS or LINUX. Either username and password or a credentialVid sign in.
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
public class CreatePhysicalDiscoveryItemRequestDto {
    private String name;
    private String type;
    private String host;
    private Integer sshPort;
    private String username;
    private String password;
    private String credentialVid;
    private String proxyTransporterVid;
    private Boolean useExistingAgent;
}
