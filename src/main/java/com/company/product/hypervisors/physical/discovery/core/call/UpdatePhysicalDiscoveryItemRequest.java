package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An edit of a physical machine discovery item; confirmed answers its confirm-to-proceed request.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdatePhysicalDiscoveryItemRequest extends CreatePhysicalDiscoveryItemRequest {
    private PhysicalDiscoveryItem discoveryItem;
    private Boolean confirmed;
}
