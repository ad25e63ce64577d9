/*
 * Wraps one Office 365 discovery item for a refresh call and inherits whatever
 * asynchronous-execution support AsyncSupportedRequest provides; the setter returns this for
 * chaining.
 */
package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Request-model to refresh Office 365 discovery-item
 *
 */
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private Office365DiscoveryItem discoveryItem;

    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public RefreshDiscoveryItemRequest setDiscoveryItem(final Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
