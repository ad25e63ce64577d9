package com.company.product.hypervisors.proxmox.discovery.core.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * An edit of a Proxmox VE discovery item: the given values of the create request replace the item's.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UpdateProxmoxDiscoveryItemRequest extends CreateProxmoxDiscoveryItemRequest {
    private ProxmoxDiscoveryItem discoveryItem;
    private Boolean confirmed;
}
