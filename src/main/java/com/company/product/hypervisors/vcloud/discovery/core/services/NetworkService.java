/*
 * Finds the stored networks that belong to one discovery item. Both methods load every network of
 * their type and keep those whose owning VDC or vApp points to a discovery item with the same id.
 * The cost therefore grows with all stored networks, not just the item's.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.VappNetwork;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VdcNetwork;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * Organization VDC networks and vApp networks of Cloud Directors, as stored.
 */
@Service("VcloudNetworkService")
public class NetworkService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    public List<VdcNetwork> getVdcNetworksByDiscoveryItem(VcloudDiscoveryItem di) {
        List<VdcNetwork> result = new ArrayList<>();
        for (VdcNetwork network : gr.getAll(VdcNetwork.class)) {
            // Networks without an owning VDC, or whose VDC has no discovery item, are skipped
            // before the id comparison.
            if (network.getUsedInVdc() != null && network.getUsedInVdc().getDiscoveryItem() != null
                    && network.getUsedInVdc().getDiscoveryItem().getId().equals(di.getId())) {
                result.add(network);
            }
        }
        return result;
    }

    public List<VappNetwork> getVappNetworksByDiscoveryItem(VcloudDiscoveryItem di) {
        List<VappNetwork> result = new ArrayList<>();
        for (VappNetwork network : gr.getAll(VappNetwork.class)) {
            // Same filter as above, applied through the owning vApp.
            if (network.getUsedInVapp() != null && network.getUsedInVapp().getDiscoveryItem() != null
                    && network.getUsedInVapp().getDiscoveryItem().getId().equals(di.getId())) {
                result.add(network);
            }
        }
        return result;
    }
}
