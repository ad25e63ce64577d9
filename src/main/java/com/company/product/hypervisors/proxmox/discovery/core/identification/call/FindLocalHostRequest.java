package com.company.product.hypervisors.proxmox.discovery.core.identification.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostIdentityInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Looks up the local record of a discovered node. With allowAlienDi, hosts recorded under another
 * discovery item are candidates too (a stand-alone server later added as part of a cluster).
 */
@Getter
@Setter
@Accessors(chain = true)
public class FindLocalHostRequest {
    private ProxmoxDiscoveryItem di;
    private HostIdentityInfo identity;
    private boolean allowAlienDi;
}
