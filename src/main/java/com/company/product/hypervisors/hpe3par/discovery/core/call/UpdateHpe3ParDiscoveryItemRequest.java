package com.company.product.hypervisors.hpe3par.discovery.core.call;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;

/**
 * An edit of an HPE 3PAR discovery item. A null password keeps the stored one.
 */
public class UpdateHpe3ParDiscoveryItemRequest extends CreateHpe3ParDiscoveryItemRequest {

    private Hpe3ParDiscoveryItem discoveryItem;

    public Hpe3ParDiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public UpdateHpe3ParDiscoveryItemRequest setDiscoveryItem(final Hpe3ParDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }
}
