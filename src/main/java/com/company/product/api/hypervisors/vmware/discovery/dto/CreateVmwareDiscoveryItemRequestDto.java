package com.company.product.api.hypervisors.vmware.discovery.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A vCenter server (type VC) or standalone ESXi host (type ESX) to add; port 443 when none is
 * given. The proxy transporter, when set, relays the connection.
 */
@Data
@NoArgsConstructor
@ToString(exclude = "password")
@Accessors(chain = true)
public class CreateVmwareDiscoveryItemRequestDto {

    private String name;
    private String type;
    private String host;
    private Integer port;
    private String username;
    private String password;
    private String proxyTransporterVid;
}
