/*
 * Request body that names the network to destroy by its UUID, together with its host. It is built
 * empty and then filled through chained setters.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request body for destroying a Proxmox network
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class DestroyNetworkRequest
{
    private String networkUuid;
    private ProxmoxHost host;
}
