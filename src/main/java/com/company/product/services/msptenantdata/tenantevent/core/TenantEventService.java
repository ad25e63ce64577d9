package com.company.product.services.msptenantdata.tenantevent.core;

import com.company.product.services.settings.core.SettingsService;

import java.util.List;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The events the MSP console collected from its tenants (TenantEvents rows).
 */
@Service
public class TenantEventService {

    static final String MAX_ROWS_SETTING = "services.mt.data.collect.event.max.rows";
    static final int DEFAULT_MAX_ROWS = 100_000;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Keeps the newest events up to the configured maximum and removes the rest. Returns how many
     * were removed.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public int runRemoveOldestTenantEventList() {
        int maxRows = settingsService.getIntegerValue(MAX_ROWS_SETTING, DEFAULT_MAX_ROWS);
        List<Long> ids = sessionFactory.getCurrentSession()
                .createQuery("select e.id from TenantEvents e order by e.added desc, e.id desc", Long.class)
                .setFirstResult(maxRows)
                .getResultList();
        if (ids.isEmpty()) {
            return 0;
        }
        return sessionFactory.getCurrentSession()
                .createQuery("delete from TenantEvents e where e.id in (:ids)")
                .setParameterList("ids", ids)
                .executeUpdate();
    }

    /**
     * Removes events that belong to no tenant any more.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public int prepareEmptyData() {
        return sessionFactory.getCurrentSession().createQuery("delete from TenantEvents e where e.tenant is null").executeUpdate();
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public int removeByTenant(Long tenantId) {
        return sessionFactory.getCurrentSession()
                .createQuery("delete from TenantEvents e where e.tenant.id = :tenantId")
                .setParameter("tenantId", tenantId)
                .executeUpdate();
    }
}
