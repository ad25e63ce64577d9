/*
 * Pairs the refresh context with one network from the Proxmox library, so that a network discovery
 * step takes both as one argument. It is built empty and filled through chained setters.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.operations.refresh.RefreshContext;
import com.company.product.libs.proxmox.model.NetWork;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class NetworkDiscoveryRequest
{
    private RefreshContext refreshContext;
    private NetWork network;
}
