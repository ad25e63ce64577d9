/*
 * Looks up stored Network records through the injected GenericResolver: one network by uuid within
 * a datacenter, all of a datacenter's networks, or those with a given MOR id under a discovery
 * item. Each method wraps any Throwable in NetworkServiceException.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.NetworkServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored vSphere networks and their lookups.
 */
@Service("VmwareNetworkService")
public class NetworkService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /** The network of the datacenter with this MOR id (the uuid of a network is its MOR id). */
    public Network getByUuidAndDatacenter(String uuid, Datacenter datacenter) throws NetworkServiceException {
        try {
            // Both pairs must match: the uuid, and the datacenter column.
            return gr.getSingleByAttribute(Network.class, null, "uuid", uuid, Network.COLUMN_DATACENTER, datacenter);
        } catch (Throwable t) {
            throw new NetworkServiceException(t);
        }
    }

    public List<Network> getTopLevel(Datacenter datacenter) throws NetworkServiceException {
        try {
            // Filters on the datacenter column alone and orders with the NAME_ASC_CI restriction.
            return gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, Network.COLUMN_DATACENTER, datacenter);
        } catch (Throwable t) {
            throw new NetworkServiceException(t);
        }
    }

    public List<Network> getByDi(VmwareDiscoveryItem di, String morId) throws NetworkServiceException {
        try {
            List<Network> result = new ArrayList<>();
            // Queries by MOR id, then keeps only networks whose discovery item has di's id.
            // Networks with no item are skipped, so MOR ids repeated under other vCenters or hosts
            // are excluded.
            for (Network network : gr.getMultipleByAttribute(Network.class, null, "morId", morId)) {
                if (network.getDiscoveryItem() != null && network.getDiscoveryItem().getId().equals(di.getId())) {
                    result.add(network);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new NetworkServiceException(t);
        }
    }
}
