/*
 * Counts persisted Azure discovery items with a single HQL query, leaving out any item whose
 * linked state info still has change status CREATE_PENDING.
 */
package com.company.product.hypervisors.azure.discovery.core.dao;

import com.company.product.hypervisors.azure.discovery.core.model.StateInfo;

import java.util.List;

import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class AzureDiscoveryDao {

    @Autowired
    private SessionFactory sessionFactory;

    public long getDiscoveredItemCount() {
        String query = "SELECT COUNT(*) FROM AzureDiscoveryItem di WHERE di.stateInfo.changeStatus != :changeStatus";
        Query hibernateQuery = sessionFactory.getCurrentSession().createQuery(query)
                .setParameter("changeStatus", StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setReadOnly(true)
                .setCacheable(true);
        List result = hibernateQuery.list();

        // COUNT(*) yields one Long row, so the empty-list branch only guards the cast, which
        // unboxes that Long to the returned primitive.
        return result.isEmpty() ? 0L : (long)result.get(0);
    }

}
