/*
 * Lists the stored resource pools and vApps of a datacenter through the injected GenericResolver.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * Stored resource pools and vApps.
 */
@Service("VmwareResourcePoolService")
public class ResourcePoolService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    public List<ResourcePool> getByDatacenter(Datacenter datacenter) {
        // Filters on the "datacenter" attribute with the NAME_ASC_CI restriction; resolver
        // exceptions are not wrapped and reach the caller as thrown.
        return gr.getMultipleByAttribute(ResourcePool.class, Restriction.NAME_ASC_CI, "datacenter", datacenter);
    }
}
