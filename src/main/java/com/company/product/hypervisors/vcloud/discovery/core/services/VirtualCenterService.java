/*
 * Looks up stored vCenter records through the shared generic resolver, always filtered by the
 * discovery item they belong to. Callers can get all records of one item, or the single record
 * matching the UUID that Cloud Director reports for it.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualCenter;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * The vCenters attached to Cloud Directors, as stored.
 */
@Service("VcloudVirtualCenterService")
public class VirtualCenterService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /**
     * Returns every stored vCenter whose discoveryItem attribute equals di. Records of other
     * discovery items are never included.
     */
    public List<VirtualCenter> getWithDiscoveryItem(VcloudDiscoveryItem di) {
        return gr.getMultipleByAttribute(VirtualCenter.class, null, "discoveryItem", di);
    }

    /** The vCenter Cloud Director knows by this UUID, or null. */
    public VirtualCenter getByVcloudUuidAndDiscoveryItem(String vcloudUuid, VcloudDiscoveryItem di) {
        // Both attributes must match, so the same UUID stored under another discovery item is not
        // returned.
        return gr.getSingleByAttribute(VirtualCenter.class, null, "vcloudUuid", vcloudUuid, "discoveryItem", di);
    }
}
