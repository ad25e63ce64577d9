package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.request.AsyncSupportedRequest;
import com.company.product.services.core.progress.StopListener;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refresh of one vCenter or ESXi discovery item: its inventory is read again and the stored
 * inventory brought in line with it.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private VmwareDiscoveryItem discoveryItem;
    /** Checked between inventory steps; null means the refresh cannot be stopped. */
    private StopListener stopListener;
    /** True when the refresh follows a create or an edit of the item. */
    private boolean afterChange;

    public RefreshDiscoveryItemRequest() {
    }

    public RefreshDiscoveryItemRequest(VmwareDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
    }
}
