package com.company.product.hypervisors.office365.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of every Microsoft 365 discovery item, one after the other.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
