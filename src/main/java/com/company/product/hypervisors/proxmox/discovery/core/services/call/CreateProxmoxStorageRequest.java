/*
 * Request body for creating a storage, with the storage name, the cluster and the storage model.
 * It is built empty by the no-argument constructor, then filled through setters that return this,
 * so they can be chained in one expression.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Request body for creating a new Proxmox storage
 */
@Getter
@Setter
@Accessors(chain = true)
@NoArgsConstructor
public class CreateProxmoxStorageRequest
{
    private String storageName;
    private ProxmoxCluster cluster;
    private ProxmoxStorage storage;

}
