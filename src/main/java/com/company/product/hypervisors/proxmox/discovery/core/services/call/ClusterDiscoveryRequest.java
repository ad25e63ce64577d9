/*
 * Carries the inputs for discovering one cluster: the discovery item, the Proxmox service for API
 * calls, the cluster response, a version string and a timestamp. Lombok generates getters, and
 * setters that return this so that later changes can be chained.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services.call;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.libs.proxmox.model.ClusterResponse;
import com.company.product.libs.proxmox.service.ProxmoxService;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class ClusterDiscoveryRequest {

    private ProxmoxDiscoveryItem di;
    private ProxmoxService proxmoxService;
    private ClusterResponse cluster;
    private String version;
    private DateTime timestamp;

    /**
     * This is the only constructor, so every instance starts with all five fields taken from its
     * arguments, and none of them is checked for null.
     */
    public ClusterDiscoveryRequest(ProxmoxDiscoveryItem di, ProxmoxService proxmoxService, ClusterResponse cluster, String version, DateTime timestamp) {
        this.di = di;
        this.proxmoxService = proxmoxService;
        this.cluster = cluster;
        this.version = version;
        this.timestamp = timestamp;
    }
}
