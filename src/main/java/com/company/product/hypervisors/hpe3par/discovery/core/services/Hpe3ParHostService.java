package com.company.product.hypervisors.hpe3par.discovery.core.services;

import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParDiscoveryItem;
import com.company.product.hypervisors.hpe3par.discovery.core.model.Hpe3ParHost;
import com.company.product.services.core.dao.GenericResolver;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The hosts defined on HPE 3PAR arrays, as stored by discovery.
 */
@Service
public class Hpe3ParHostService {

    @Autowired
    private GenericResolver gr;

    /**
     * The stored hosts of the array, in a list the caller may change.
     */
    public List<Hpe3ParHost> getByDiscoveryItem(final Hpe3ParDiscoveryItem di) {
        return new ArrayList<>(gr.getMultipleByAttribute(Hpe3ParHost.class, null, "discoveryItem", di));
    }
}
