package com.company.product.hypervisors.netapp.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of every NetApp discovery item, one after the other.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
