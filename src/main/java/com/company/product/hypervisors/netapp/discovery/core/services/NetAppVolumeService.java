package com.company.product.hypervisors.netapp.discovery.core.services;

import com.company.product.hypervisors.netapp.discovery.core.model.NetAppDiscoveryItem;
import com.company.product.hypervisors.netapp.discovery.core.model.NetAppVolume;
import com.company.product.services.core.dao.GenericResolver;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The volumes of NetApp clusters, as stored by discovery.
 */
@Service
public class NetAppVolumeService {

    @Autowired
    private GenericResolver gr;

    /**
     * The stored volumes of the cluster, in a list the caller may change.
     */
    public List<NetAppVolume> getByDiscoveryItem(final NetAppDiscoveryItem di) {
        return new ArrayList<>(gr.getMultipleByAttribute(NetAppVolume.class, null, "discoveryItem", di));
    }
}
