package com.company.product.services.msptenantdata.tenantstatistic.core;

import com.company.product.services.msptenantdata.tenantstatistic.core.model.TenantStatistics;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.hibernate.SessionFactory;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The collection state of each tenant (one TenantStatistics row per tenant): when its data was
 * collected last, and how the last collection went.
 */
@Service
public class TenantStatisticService {

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * When the tenant's data was last collected successfully, or null when never.
     */
    @Transactional(readOnly = true)
    public DateTime getLastDataUpdated(String tid) {
        TenantStatistics statistics = find(tid);
        return statistics == null ? null : statistics.getLastDataUpdated();
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void collectionStarted(Tenant tenant) {
        TenantStatistics statistics = find(tenant.getUuid());
        if (statistics == null) {
            statistics = new TenantStatistics().setTenant(tenant);
        }
        statistics.setState(TenantStatistics.STATE.STARTING).setStartTime(DatetimeUtils.getCurrentDatetime()).setFinishedTime(null);
        sessionFactory.getCurrentSession().saveOrUpdate(statistics);
    }

    /**
     * Records the end of a collection; a successful one moves the last-updated time.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void collectionFinished(String tid, TenantStatistics.STATE state) {
        TenantStatistics statistics = find(tid);
        if (statistics == null) {
            return;
        }
        DateTime now = DatetimeUtils.getCurrentDatetime();
        statistics.setState(state).setFinishedTime(now);
        if (state == TenantStatistics.STATE.SUCCEED) {
            statistics.setLastDataUpdated(now);
        }
        sessionFactory.getCurrentSession().saveOrUpdate(statistics);
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public int removeByTenant(Long tenantId) {
        return sessionFactory.getCurrentSession()
                .createQuery("delete from TenantStatistics s where s.tenant.id = :tenantId")
                .setParameter("tenantId", tenantId)
                .executeUpdate();
    }

    private TenantStatistics find(String tid) {
        List<TenantStatistics> list = sessionFactory.getCurrentSession()
                .createQuery("from TenantStatistics s where s.tenant.uuid = :tid order by s.id desc", TenantStatistics.class)
                .setParameter("tid", tid)
                .setMaxResults(1)
                .getResultList();
        return list.isEmpty() ? null : list.get(0);
    }
}
