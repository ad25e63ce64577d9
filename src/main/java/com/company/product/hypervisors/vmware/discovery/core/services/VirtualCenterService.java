/*
 * Finds the stored VirtualCenter linked to a discovery item through the injected GenericResolver.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Stored vCenters.
 */
@Service("VmwareVirtualCenterService")
public class VirtualCenterService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    /** The vCenter of the discovery item, or null for a directly added ESXi host. */
    public VirtualCenter getWithDiscoveryItem(VmwareDiscoveryItem di) {
        // Matches the discoveryItem attribute against di with no restriction, so the result is the
        // single stored vCenter pointing at this item.
        return gr.getSingleByAttribute(VirtualCenter.class, null, "discoveryItem", di);
    }
}
