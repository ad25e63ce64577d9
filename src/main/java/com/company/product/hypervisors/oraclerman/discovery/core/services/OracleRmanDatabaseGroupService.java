/*
 * Lists the Oracle RMAN database groups in one list, sorted by name through the sorted lookup. The
 * service keeps no state of its own beyond the injected resolver.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.services;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.services.core.dao.GenericResolver;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The database groups (Linux and Windows hosts) that organise the Oracle inventory.
 */
@Service
public class OracleRmanDatabaseGroupService {

    @Autowired
    private GenericResolver gr;

    public List<OracleRmanDatabaseGroup> getGroups() {
        return gr.getSortedByName(OracleRmanDatabaseGroup.class);
    }
}
