/*
 * Reads mailbox names by GUID straight from the office365_ExchangeMailboxes table, using native
 * SQL through the current Hibernate session.
 */
package com.company.product.hypervisors.office365.discovery.core.dao;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.NN;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.NativeQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * DAO for reading data from the mailbox persistent entity related tables
 *
 */
@Repository
public class ExchangeMailboxDao {
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * The read-only transaction has Spring bind a session to the thread, and getCurrentSession
     * relies on that bound session.
     */
    @Transactional(readOnly = true)
    public List<Pair<String, String>> getNamesByGuids(@NN List<String> guids) {
        final String sQuery = "SELECT em.guid, em.name FROM office365_ExchangeMailboxes em WHERE em.guid IN (:guids)";
        final NativeQuery nativeQuery = sessionFactory.getCurrentSession().createSQLQuery(sQuery).setParameterList("guids", guids);
        // Each row comes back as an Object[] holding guid then name, in SELECT order. There is no
        // ORDER BY, so row order is up to the database. GUIDs with no matching row are simply
        // absent: for [a, b] with only a stored, the result is one pair (a, its name).
        final List dataList = nativeQuery.list();
        final List<Pair<String, String>> rs = new ArrayList<>(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {
            final Object o = dataList.get(i);
            final Object[] chunk = (Object[]) o;
            // Calling toString on a null column value would throw a NullPointerException.
            rs.add(new ImmutablePair<String, String>(chunk[0].toString(), chunk[1].toString()));
        }
        return rs;
    }
}
