/*
 * Holds edited settings for an existing discovery item, identified by vid, with chained setters
 * and no device type.
 */
package com.company.product.hypervisors.nimble.discovery.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class UpdateHpeNimbleDiscoveryItemRequest {
    private String vid;
    private String name;
    private String host;
    private String username;
    private String password;
    private Integer port;
}
