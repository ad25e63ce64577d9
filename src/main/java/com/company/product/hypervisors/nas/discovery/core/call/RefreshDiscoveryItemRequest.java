/*
 * Carries the NAS discovery item to refresh, along with the inherited async flag and success and
 * failure methods. The setter returns this so it can be chained after copyTo.
 */
package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of a NAS discovery item (one file share).
 */
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private NasDiscoveryItem discoveryItem;

    public NasDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public RefreshDiscoveryItemRequest setDiscoveryItem(final NasDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
