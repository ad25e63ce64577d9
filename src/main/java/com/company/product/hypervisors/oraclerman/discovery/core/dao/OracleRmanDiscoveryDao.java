/*
 * Counts stored Oracle RMAN discovery items with a cached, read-only HQL query on the Hibernate
 * current session. It must therefore be called where a current session is bound, typically inside
 * a transaction.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.dao;

import com.company.product.hypervisors.oraclerman.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class OracleRmanDiscoveryDao {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Items whose creation is still pending are not counted.
     */
    public long getDiscoveredItemCount() {
        // SQL comparison rules mean a row whose changeStatus is null fails the != test, so such
        // rows are left out of the count as well.
        String query = "SELECT COUNT(*) FROM OracleRmanDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus";
        Query hibernateQuery = sessionFactory.getCurrentSession().createQuery(query)
                .setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setReadOnly(true)
                .setCacheable(true);
        List result = hibernateQuery.list();
        // COUNT(*) normally yields one row holding a Long. The empty check returns 0 when no row
        // comes back, and the cast unboxes the Long.
        return result.isEmpty() ? 0L : (long) result.get(0);
    }
}
