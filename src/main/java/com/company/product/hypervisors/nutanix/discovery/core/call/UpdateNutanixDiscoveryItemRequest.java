package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An edit of a Nutanix discovery item; confirmed answers its confirm-to-proceed request.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateNutanixDiscoveryItemRequest extends CreateNutanixDiscoveryItemRequest {
    private NutanixDiscoveryItem discoveryItem;
    private Boolean confirmed;
}
