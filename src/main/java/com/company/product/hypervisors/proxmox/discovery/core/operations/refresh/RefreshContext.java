package com.company.product.hypervisors.proxmox.discovery.core.operations.refresh;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.libs.proxmox.service.ProxmoxService;

import org.joda.time.DateTime;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * State shared by the steps of one refresh of a Proxmox discovery item: the item, its open API
 * session, the cluster (in cluster mode) and the refresh start time stamped on every object.
 */
@Getter
@Setter
@Accessors(chain = true)
public class RefreshContext {
    private ProxmoxDiscoveryItem discoveryItem;
    private ProxmoxService proxmoxService;
    private ProxmoxCluster cluster;
    private DateTime timestamp;

    /**
     * Cluster mode: the item is a cluster, so hosts hang off the cluster and not the item.
     */
    public boolean isClusterMode() {
        return cluster != null;
    }
}
