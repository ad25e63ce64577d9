package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A new physical machine: its address, OS family and how to sign in (user and password, or a
 * stored credential).
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreatePhysicalDiscoveryItemRequest {
    private String name;
    private PhysicalDiscoveryItem.TYPE type;
    private String host;
    private Integer sshPort;
    private String username;
    private String password;
    private String credentialVid;
    private String proxyTransporterVid;
    private Boolean useExistingAgent;
}
