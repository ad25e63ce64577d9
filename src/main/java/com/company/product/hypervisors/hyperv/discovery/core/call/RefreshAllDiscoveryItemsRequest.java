package com.company.product.hypervisors.hyperv.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of every Hyper-V discovery item, one after another.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
