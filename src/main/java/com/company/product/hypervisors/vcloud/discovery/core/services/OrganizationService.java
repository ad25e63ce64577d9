/*
 * Reads the stored organizations of a Cloud Director discovery item through the generic resolver,
 * either all of them or one by UUID.
 */
package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.Organization;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import java.util.List;

/**
 * The organizations of Cloud Directors, as stored.
 */
@Service("VcloudOrganizationService")
public class OrganizationService {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    public List<Organization> getWithDiscoveryItem(VcloudDiscoveryItem di) {
        return gr.getMultipleByAttribute(Organization.class, null, "discoveryItem", di);
    }

    public Organization getByUuidAndDiscoveryItem(String uuid, VcloudDiscoveryItem di) {
        // The UUID is matched together with the discovery item, so an organization with the same
        // UUID under another discovery item is not returned.
        return gr.getSingleByAttribute(Organization.class, null, "uuid", uuid, "discoveryItem", di);
    }
}
