package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Refresh of one Proxmox VE discovery item (a host or a cluster).
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshDiscoveryItemRequest extends AsyncSupportedRequest {
    private ProxmoxDiscoveryItem discoveryItem;
    /** Checked between inventory steps; null means the refresh cannot be stopped. */
    private StopListener stopListener;
}
