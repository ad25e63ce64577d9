package com.company.product.hypervisors.azure.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of every Azure discovery item, one after the other.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
