/*
 * Lists every NAS group sorted by name through the GenericResolver, with no filtering of its own.
 */
package com.company.product.hypervisors.nas.discovery.core.services;

import com.company.product.hypervisors.nas.discovery.core.model.NasGroup;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The groups the NAS inventory lists file shares under.
 */
@Service
public class NasGroupService {

    @Autowired
    private GenericResolver gr;

    public List<NasGroup> getGroups() {
        return gr.getSortedByName(NasGroup.class);
    }
}
