package com.company.product.hypervisors.vcloud.discovery.core.services;

import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDirector;
import com.company.product.hypervisors.vcloud.discovery.core.model.VcloudDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The Cloud Director record of a discovery item, as stored.
 */
@Service("VcloudDirectorService")
public class VcloudDirectorService {

    @Autowired
    private GenericResolver gr;

    /** The director of the discovery item, or null before its first refresh. */
    public VcloudDirector getByDiscoveryItem(VcloudDiscoveryItem di) {
        return gr.getSingleByAttribute(VcloudDirector.class, null, "discoveryItem", di);
    }
}
