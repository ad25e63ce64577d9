package com.company.product.hypervisors.netapp.discovery.core.services;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppLun;
import com.company.product.services.core.dao.GenericResolver;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The LUNs of NetApp clusters, as stored by discovery.
 */
@Service
public class NetAppLunService {

    @Autowired
    private GenericResolver gr;

    /**
     * The stored LUNs of the cluster, in a list the caller may change.
     */
    public List<NetAppLun> getByDiscoveryItem(final NetAppDiscoveryItem di) {
        return new ArrayList<>(gr.getMultipleByAttribute(NetAppLun.class, null, "discoveryItem", di));
    }

    public List<NetAppLun> getAll() {
        return gr.getAll(NetAppLun.class);
    }
}
