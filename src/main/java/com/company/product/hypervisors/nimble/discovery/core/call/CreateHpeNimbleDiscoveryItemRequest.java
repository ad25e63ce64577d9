/*
 * Carries the settings for creating a discovery item as a mutable bean, whose Lombok setters
 * return the same request so calls can be chained.
 */
package com.company.product.hypervisors.nimble.discovery.core.call;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class CreateHpeNimbleDiscoveryItemRequest {
    private String name;
    private String host;
    private String username;
    private String password;
    /**
     * Boxed, so an unset port stays null rather than zero.
     */
    private Integer port;
    private HpeNimbleDiscoveryItem.TYPE deviceType;
}
