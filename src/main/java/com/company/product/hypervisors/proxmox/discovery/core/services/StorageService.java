/*
 * Reads storage records for hosts. getByHost follows the host link of storages, and getByName
 * searches those first and then the storages of the host's cluster. isUsedByOtherHosts tells
 * whether a storage has a host outside a given set of ids. Every method wraps any failure in
 * ProxmoxDiscoveryServiceException.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads Proxmox storages and their links to hosts.
 */
@Service("ProxmoxStorageService")
public class StorageService {

    @Autowired
    private GenericResolver gr;

    /**
     * Storages the host is linked to.
     */
    @Transactional(readOnly = true)
    public List<ProxmoxStorage> getByHost(ProxmoxHost host) throws ProxmoxDiscoveryServiceException {
        try {
            // Joins through the hosts alias and matches on the host id.
            return gr.getMultipleByAttribute(ProxmoxStorage.class, Restriction.withAlias("hosts"), "hosts.id", host.getId());
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * Whether the storage is linked to a host outside hostIds (null means no host is excluded).
     */
    @Transactional(readOnly = true)
    public boolean isUsedByOtherHosts(Long storageId, Collection<Long> hostIds) throws ProxmoxDiscoveryServiceException {
        try {
            ProxmoxStorage storage = gr.get(ProxmoxStorage.class, storageId);
            // A missing storage, or one with no host list, counts as unused.
            if (storage == null || storage.getHosts() == null) {
                return false;
            }
            for (ProxmoxHost host : storage.getHosts()) {
                // For example, a storage on hosts 1 and 2 gives false for hostIds {1,2} and true
                // for {1}. With null, any linked host gives true.
                if (hostIds == null || !hostIds.contains(host.getId())) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }

    /**
     * The storage of this name that the host sees: linked to the host, or to its cluster.
     */
    @Transactional(readOnly = true)
    public ProxmoxStorage getByName(ProxmoxHost host, String name) throws ProxmoxDiscoveryServiceException {
        try {
            for (ProxmoxStorage storage : getByHost(host)) {
                // A storage linked to the host wins over a cluster storage of the same name.
                if (name.equals(storage.getName())) {
                    return storage;
                }
            }
            // Cluster storages are matched by cluster and name; a host without a cluster sees only
            // its own linked storages.
            if (host.getCluster() != null) {
                List<ProxmoxStorage> shared = gr.getMultipleByAttribute(ProxmoxStorage.class, null,
                        "cluster", host.getCluster(), "name", name);
                return shared.isEmpty() ? null : shared.get(0);
            }
            return null;
        } catch (Throwable t) {
            throw new ProxmoxDiscoveryServiceException(t);
        }
    }
}
