package com.company.product.api.hypervisors.hyperv.discovery.dto;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A new Hyper-V host or failover cluster; type is HOST or CLUSTER, port the WS-Management port.
 */
@Data
@NoArgsConstructor
@ToString(exclude = "password")
@Accessors(chain = true)
public class CreateHypervDiscoveryItemRequestDto {
    private String name;
    private String type;
    private String host;
    private String username;
    private String password;
    private Integer port;
    private Boolean skipHttpsListenerConfig;
    private String proxyTransporterVid;
}
