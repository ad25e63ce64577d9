package com.company.product.hypervisors.vcloud.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of every Cloud Director discovery item, one after another.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
