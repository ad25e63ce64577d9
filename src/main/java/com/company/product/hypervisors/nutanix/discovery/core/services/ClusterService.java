/*
 * Looks up the NutanixCluster records of discovery items through gr. It finds them either by item
 * or by cluster UUID, and the UUID lookup can be scoped to one item or span all items. Every
 * lookup wraps any throwable in NutanixDiscoveryServiceException, so callers handle one exception
 * type.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the Nutanix clusters recorded for discovery items.
 */
@Service("NutanixClusterService")
public class ClusterService {

    @Autowired
    private GenericResolver gr;

    /**
     * Ordered by the NAME_ASC_CI restriction; the refresh uses this for NOT_FOUND marking and for
     * totals.
     */
    public List<NutanixCluster> getByDiscoveryItem(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(NutanixCluster.class, Restriction.NAME_ASC_CI, NutanixCluster.COLUMN_DI, di);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * The clusters of the item with this UUID.
     */
    public List<NutanixCluster> getByUuid(NutanixDiscoveryItem di, String uuid) throws NutanixDiscoveryServiceException {
        try {
            // Matches on both the item and the UUID. The refresh's saveCluster updates the first
            // match, or creates a cluster when the list is empty.
            return gr.getMultipleByAttribute(NutanixCluster.class, null, NutanixCluster.COLUMN_DI, di, NutanixCluster.COLUMN_UUID, uuid);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * The clusters with this UUID, whatever item they were discovered through.
     */
    public List<NutanixCluster> getByUuid(String uuid) throws NutanixDiscoveryServiceException {
        try {
            // Without the item filter, the same cluster recorded under two items yields two
            // entries.
            return gr.getMultipleByAttribute(NutanixCluster.class, null, NutanixCluster.COLUMN_UUID, uuid);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
