package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A new Hyper-V host or failover cluster: its address, WS-Management port, credentials and,
 * optionally, the transporter that relays the connection.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateHypervDiscoveryItemRequest {
    private String name;
    private HypervDiscoveryItem.TYPE type;
    private String host;
    private String username;
    private String password;
    private Integer port;
    /** Do not configure the HTTPS listener of WinRM on the host. */
    private Boolean skipHttpsListenerConfig;
    private String proxyTransporterVid;
}
