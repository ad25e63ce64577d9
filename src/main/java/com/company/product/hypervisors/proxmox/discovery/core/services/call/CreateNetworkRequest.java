/*
 * Request body for creating a network, with a name, a description and the target host. It starts
 * empty and is filled through setters that return this, so calls can be chained.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request body for creating a new Proxmox network
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class CreateNetworkRequest
{
    private String networkName;
    private String description;
    private ProxmoxHost host;
}
