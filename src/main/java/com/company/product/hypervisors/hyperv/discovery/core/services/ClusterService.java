package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervCluster;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the Hyperv clusters recorded for discovery items.
 */
@Service("HypervClusterService")
public class ClusterService {

    @Autowired
    private GenericResolver gr;

    /**
     * The cluster a cluster-type discovery item was discovered as; null for a stand-alone server.
     */
    public HypervCluster getByDiscoveryItem(HypervDiscoveryItem di) throws HypervDiscoveryServiceException {
        try {
            return di == null ? null
                    : gr.getSingleByAttribute(HypervCluster.class, null, HypervCluster.COLUMN_DI, di);
        } catch (Throwable t) {
            throw new HypervDiscoveryServiceException(t);
        }
    }
}
