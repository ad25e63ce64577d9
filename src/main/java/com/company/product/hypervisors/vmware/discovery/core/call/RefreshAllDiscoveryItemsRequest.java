package com.company.product.hypervisors.vmware.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refresh of every VMware discovery item, one after another.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
    /** When true, items in the inaccessible state are refreshed too. */
    private boolean includeInaccessible = true;
}
