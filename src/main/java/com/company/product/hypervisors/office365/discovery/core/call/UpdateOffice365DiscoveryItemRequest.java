package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;

/**
 * An edit of a Microsoft 365 discovery item. A null client secret or password keeps the stored
 * one.
 */
public class UpdateOffice365DiscoveryItemRequest extends CreateOffice365DiscoveryItemRequest {

    private Office365DiscoveryItem discoveryItem;

    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public UpdateOffice365DiscoveryItemRequest setDiscoveryItem(final Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
