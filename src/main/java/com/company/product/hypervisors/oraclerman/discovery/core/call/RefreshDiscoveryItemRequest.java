/*
 * Request to refresh one discovery item. Through its base class it carries the async flag and the
 * success/failure callbacks that the discovery service uses when it queues the refresh.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.call;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private OracleRmanDiscoveryItem discoveryItem;
}
