package com.company.product.hypervisors.nutanix.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of every Nutanix discovery item, one after another.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
