/*
 * Prunes and pre-fills the TenantEvents table on the console through the current Hibernate
 * session. Rows with an eventId are real events; rows with neither tenant nor eventId count as
 * prepared empty rows. runRemoveOldestTenantEventList trims real events to a configured count,
 * prepareEmptyData tops up empty rows through the first TenantEventDataMiningDao bean, and
 * removeByTenant deletes one tenant's rows, each in a write transaction.
 */
package com.company.product.services.msptenantdata.tenantevent.core;

import com.company.product.services.msptenantdata.tenantevent.core.mining.TenantEventDataMiningDao;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.hibernate.HibernateUtils;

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
    static final String PREPARED_ROWS_SETTING = "services.mt.data.collect.event.prepared.rows";
    static final int DEFAULT_PREPARED_ROWS = 1_000;
    /**
     * Caps how many ids are bound into one delete statement.
     */
    private static final int DELETE_BATCH_SIZE = 1_000;

    /**
     * Optional injection: with no TenantEventDataMiningDao beans the field keeps the empty list,
     * and prepareEmptyData then returns at once.
     */
    @Autowired(required = false)
    private List<TenantEventDataMiningDao> dataMiningDaos = List.of();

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
        // Only rows with an eventId count toward the limit, so prepared empty rows are never
        // trimmed here. Ordering by added and then id keeps the newest.
        List<Long> ids = sessionFactory.getCurrentSession()
                .createQuery("select e.id from TenantEvents e where e.eventId is not null order by e.added desc, e.id desc", Long.class)
                .setFirstResult(maxRows)
                .getResultList();
        if (ids.isEmpty()) {
            return 0;
        }
        int removed = 0;
        // Deletes in slices of DELETE_BATCH_SIZE ids and sums the counts. For example, 2,500
        // surplus ids run three deletes of 1,000, 1,000 and 500.
        for (int from = 0; from < ids.size(); from += DELETE_BATCH_SIZE) {
            removed += sessionFactory.getCurrentSession()
                    .createQuery("delete from TenantEvents e where e.id in (:ids)")
                    .setParameterList("ids", ids.subList(from, Math.min(from + DELETE_BATCH_SIZE, ids.size())))
                    .executeUpdate();
        }
        return removed;
    }

    /**
     * On PostgreSQL, creates empty TenantEvents rows ahead (see TenantEventDataMiningDao) until
     * the configured number of empty rows exists; the embedded database needs none.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void prepareEmptyData() {
        int wanted = settingsService.getIntegerValue(PREPARED_ROWS_SETTING, DEFAULT_PREPARED_ROWS);
        if (wanted <= 0 || dataMiningDaos.isEmpty()) {
            return;
        }
        Long empty = sessionFactory.getCurrentSession()
                .createQuery("select count(e) from TenantEvents e where e.tenant is null and e.eventId is null", Long.class)
                .getSingleResult();
        // For example, wanted 1,000 with 400 empty rows leaves 600 to create, while 1,000 or more
        // existing empty rows create none.
        int missing = wanted - (empty == null ? 0 : empty.intValue());
        if (missing <= 0) {
            return;
        }
        // doWork hands the DAO the session's own JDBC connection, so rows are created inside this
        // transaction; on H2 nothing is created, and only the first DAO is used.
        sessionFactory.getCurrentSession().doWork(connection -> {
            if (!HibernateUtils.isH2(connection)) {
                dataMiningDaos.get(0).prepareEmptyData(connection, missing);
            }
        });
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public int removeByTenant(Long tenantId) {
        return sessionFactory.getCurrentSession()
                .createQuery("delete from TenantEvents e where e.tenant.id = :tenantId")
                .setParameter("tenantId", tenantId)
                .executeUpdate();
    }
}
