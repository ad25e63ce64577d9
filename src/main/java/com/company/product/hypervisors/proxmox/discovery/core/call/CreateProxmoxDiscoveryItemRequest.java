/*
 * Holds the connection and setup values for creating a Proxmox discovery item, filled through
 * chained setters after the no-argument constructor.
 */
package com.company.product.hypervisors.proxmox.discovery.core.call;

import static lombok.AccessLevel.PRIVATE;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@FieldDefaults(makeFinal = false, level = PRIVATE)
@Setter
@Accessors(chain = true)
@Getter
@NoArgsConstructor
public class CreateProxmoxDiscoveryItemRequest {
    private String name;
    private ProxmoxDiscoveryItem.TYPE type;
    private String host;
    private String username;
    private String password;
    /**
     * Port and sshPort are boxed, so an unset value reads as null rather than zero.
     */
    private Integer port;
    private Integer sshPort;
    private String temporaryFileLocation;
    private String proxyTransporterVid;
}
