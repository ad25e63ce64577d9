package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An edit of a Hyper-V discovery item; confirmed answers its confirm-to-proceed request.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateHypervDiscoveryItemRequest extends CreateHypervDiscoveryItemRequest {
    private HypervDiscoveryItem discoveryItem;
    private Boolean confirmed;
}
