/*
 * Counts the Wasabi discovery items that have left the create-pending status, with one HQL query
 * on the current Hibernate session.
 */
package com.company.product.hypervisors.wasabi.discovery.core.dao;

import com.company.product.hypervisors.wasabi.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Queries on Wasabi discovery items.
 */
@Repository
public class WasabiDiscoveryDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Items discovered at least once, that is every item not in CREATE_PENDING.
     */
    public long getDiscoveredItemCount() {
        final Query<Long> query = sessionFactory.getCurrentSession()
                .createQuery("SELECT COUNT(*) FROM WasabiDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus", Long.class)
                .setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setReadOnly(true)
                .setCacheable(true);
        final List<Long> result = query.list();
        // A COUNT query returns one row even when no item matches, with the value 0; the empty
        // check falls back to 0 all the same.
        return result.isEmpty() ? 0 : result.getFirst();
    }
}
