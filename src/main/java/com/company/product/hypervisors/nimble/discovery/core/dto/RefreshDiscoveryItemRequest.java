/*
 * Wraps one discovery item, fixed at construction, in a request that can run asynchronously,
 * matching the request of the same name in the call package.
 */
package com.company.product.hypervisors.nimble.discovery.core.dto;

import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;

@Getter
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private final HpeNimbleDiscoveryItem discoveryItem;

    public RefreshDiscoveryItemRequest(final HpeNimbleDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
    }
}
