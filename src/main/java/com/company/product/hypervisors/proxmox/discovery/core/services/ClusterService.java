package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the Proxmox clusters recorded for discovery items.
 */
@Service("ProxmoxClusterService")
public class ClusterService {

    @Autowired
    private GenericResolver gr;

    /**
     * The cluster a cluster-type discovery item was discovered as; null for a stand-alone server.
     */
    public ProxmoxCluster getByDiscoveryItem(ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
        try {
            return di == null ? null
                    : gr.getSingleByAttribute(ProxmoxCluster.class, null, ProxmoxCluster.COLUMN_DI, di);
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }
}
