package com.company.product.hypervisors.wasabi.discovery.core.call;

import com.company.product.hypervisors.wasabi.discovery.core.model.WasabiDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An edit of a Wasabi account. A null secret key keeps the stored one.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateWasabiDiscoveryItemRequest extends CreateWasabiDiscoveryItemRequest {

    private WasabiDiscoveryItem discoveryItem;
}
