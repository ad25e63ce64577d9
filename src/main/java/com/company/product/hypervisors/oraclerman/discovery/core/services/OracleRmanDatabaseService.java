package com.company.product.hypervisors.oraclerman.discovery.core.services;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Lookups of the Oracle databases found by discovery. A discovery item (host + SID) holds at most
 * one database.
 */
@Service
public class OracleRmanDatabaseService {

    @Autowired
    private GenericResolver gr;

    /**
     * The database of the discovery item, or null before its first successful refresh.
     */
    public OracleRmanDatabase getByDi(final OracleRmanDiscoveryItem di) {
        List<OracleRmanDatabase> databases = gr.getMultipleByAttribute(OracleRmanDatabase.class, null, OracleRmanDatabase.COLUMN_DI, di);
        return databases.isEmpty() ? null : databases.get(0);
    }

    /**
     * The databases of the group (Linux or Windows hosts), by name.
     */
    public List<OracleRmanDatabase> getByDatabaseGroup(final OracleRmanDatabaseGroup databaseGroup) {
        return gr.getMultipleByAttribute(OracleRmanDatabase.class, Restriction.NAME_ASC_CI, OracleRmanDatabase.COLUMN_GROUP, databaseGroup);
    }
}
