package com.company.product.hypervisors.hpe3par.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of every HPE 3PAR discovery item, one after the other.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
