package com.company.product.hypervisors.nutanix.discovery.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A new Nutanix cluster: the address of its Prism, the Prism port and credentials.
 */
@Getter
@Setter
@Accessors(chain = true)
public class CreateNutanixDiscoveryItemRequest {
    private String name;
    private String host;
    private Integer port;
    private String username;
    private String password;
}
