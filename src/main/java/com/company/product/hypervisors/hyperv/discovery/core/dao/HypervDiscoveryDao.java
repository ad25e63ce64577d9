/*
 * Counts the Hyper-V discovery items that are no longer waiting to be created, through one HQL
 * query on the current Hibernate session, so a transaction-bound session must already be open when
 * it is called.
 */
package com.company.product.hypervisors.hyperv.discovery.core.dao;

import com.company.product.hypervisors.hyperv.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Custom DAO implementation for HypervDiscoveryItem
 */
@Repository
public class HypervDiscoveryDao {

    /**
     * session factory
     */
    @Autowired
    protected SessionFactory sessionFactory;

    /**
     * <p>Returns number of discovered items
     * <br>Matching criteria is changeStatus != 'CREATE_PENDING'
     *
     * @return number of discovered objects
     */
    public long getDiscoveredItemCount() {
        // Items whose change status is CREATE_PENDING are left out; the query is read-only and may
        // be answered from the query cache.
        final Query<Long> query =
                sessionFactory.getCurrentSession()
                              .createQuery(
                                      "SELECT COUNT(*) FROM HypervDiscoveryItem di " +
                                              "WHERE di.stateInfo.changeStatus != :changeStatus"
                              )
                              .setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING)
                              .setReadOnly(true)
                              .setCacheable(true);

        final List<Long> result = query.list();

        // COUNT(*) returns a single row; the empty check still gives 0 if no row comes back.
        return result.isEmpty() ? 0 : result.getFirst();
    }

}
