package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.services.core.request.AsyncSupportedRequest;

/**
 * Refresh of every Proxmox discovery item, one after another.
 */
public class RefreshAllDiscoveryItemsRequest extends AsyncSupportedRequest {
}
