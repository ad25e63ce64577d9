package com.company.product.hypervisors.nas.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of every NAS discovery item, one after the other.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
