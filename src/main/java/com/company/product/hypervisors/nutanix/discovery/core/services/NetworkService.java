/*
 * Lists the Network records stored for a discovery item through gr, ordered by the NAME_ASC_CI
 * restriction. Any failure is wrapped in NutanixDiscoveryServiceException.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the Nutanix networks (VLANs) recorded for discovery items.
 */
@Service("NutanixNetworkService")
public class NetworkService {

    @Autowired
    private GenericResolver gr;

    public List<Network> getByDiscoveryItem(NutanixDiscoveryItem di) throws NutanixDiscoveryServiceException {
        try {
            return gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, Network.COLUMN_DI, di);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
