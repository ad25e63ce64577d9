/*
 * Request to refresh one array's discovery item. RefreshAllDiscoveryItemsOperation builds one for
 * each item with async turned off, and for orphaned items it also sets skip on lock fail.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.call;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of an HPE 3PAR discovery item (one array).
 */
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {

    private Hpe3ParDiscoveryItem discoveryItem;

    public Hpe3ParDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    /**
     * Returns this, so the item can be set in the same chain as copyTo.
     */
    public RefreshDiscoveryItemRequest setDiscoveryItem(final Hpe3ParDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
