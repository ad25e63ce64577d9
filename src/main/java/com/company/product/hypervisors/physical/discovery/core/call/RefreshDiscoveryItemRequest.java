/*
 * Request object carrying one discovery item, with asynchronous support inherited from
 * AsyncSupportedRequest.
 */
package com.company.product.hypervisors.physical.discovery.core.call;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refresh of one physical machine discovery item.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    /**
     * The chained setter returns the request, so it can be built in one expression.
     */
    private PhysicalDiscoveryItem discoveryItem;
}
