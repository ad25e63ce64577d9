/*
 * Keeps one collection-state row per tenant and reads it back for the MSP console. A collection
 * run calls collectionStarted, which creates the row when needed, and later collectionFinished,
 * which stamps the outcome. Between these, CollectTenantStatisticDataService.save writes the
 * figures into that row, and it fails when no row exists yet. getTenantStatistics turns each
 * non-master tenant and its row into a positional array for TenantStatisticResultTransformer, and
 * getTenantIssues adds up the error and warning counts over that list. Every lookup by UUID goes
 * through find, which takes the newest row by id.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.msptenantdata.tenantstatistic.dto.TenantBasicInfoDto;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.msptenantdata.tenantstatistic.call.TenantStatisticItemResponse;
import com.company.product.services.msptenantdata.tenantstatistic.core.model.TenantStatistics;
import com.company.product.services.msptenantdata.tenantstatistic.mining.dto.TenantStatisticResultTransformer;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.tenant.model.StateInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.lock.LockService;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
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
     * Used in this class, like the three injected services below it, only to construct the
     * TenantStatisticResultTransformer in getTenantStatistics.
     */
    @Autowired
    private MultitenancyService multitenancyService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private LockService lockService;

    @Autowired
    private DtoHelperService dtoHelperService;

    /**
     * When the tenant's data was last collected successfully, or null when never.
     */
    @Transactional(readOnly = true)
    public DateTime getLastDataUpdated(String tid) {
        // find returns the row with the highest id, so when a tenant has several rows the newest
        // one answers.
        TenantStatistics statistics = find(tid);
        return statistics == null ? null : statistics.getLastDataUpdated();
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void collectionStarted(Tenant tenant) {
        // A tenant's first collection creates its row here, and the row must exist before save can
        // store figures into it.
        TenantStatistics statistics = find(tenant.getUuid());
        if (statistics == null) {
            statistics = new TenantStatistics().setTenant(tenant);
        }
        // Clearing the finished time marks the run as in progress. lastDataUpdated is left alone,
        // so the last successful time survives a run that later fails.
        statistics.setState(TenantStatistics.STATE.STARTING).setStartTime(DatetimeUtils.getCurrentDatetime()).setFinishedTime(null);
        sessionFactory.getCurrentSession().saveOrUpdate(statistics);
    }

    /**
     * Records the end of a collection; a successful one moves the last-updated time.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void collectionFinished(String tid, TenantStatistics.STATE state) {
        TenantStatistics statistics = find(tid);
        // Without a row (collectionStarted never ran for this tenant) there is nothing to stamp,
        // so the call does nothing.
        if (statistics == null) {
            return;
        }
        DateTime now = DatetimeUtils.getCurrentDatetime();
        statistics.setState(state).setFinishedTime(now);
        // Only SUCCEED moves lastDataUpdated. Any other state records just the finish time, so
        // getLastDataUpdated keeps returning the previous success.
        if (state == TenantStatistics.STATE.SUCCEED) {
            statistics.setLastDataUpdated(now);
        }
        sessionFactory.getCurrentSession().saveOrUpdate(statistics);
    }

    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public int removeByTenant(Long tenantId) {
        // Matches on the tenant's database id, not its UUID, and removes every row of that tenant;
        // returns the number of rows deleted, 0 when there were none.
        return sessionFactory.getCurrentSession()
                .createQuery("delete from TenantStatistics s where s.tenant.id = :tenantId")
                .setParameter("tenantId", tenantId)
                .executeUpdate();
    }

    /**
     * The MSP console's tenant list: every tenant but the master, by name, with the figures last
     * collected from it (each row laid out as TenantStatisticResultTransformer reads it).
     */
    @Transactional(readOnly = true)
    public List<TenantBasicInfoDto> getTenantStatistics() {
        TenantStatisticResultTransformer transformer = new TenantStatisticResultTransformer(multitenancyService,
                multitenancyInfoService, lockService, dtoHelperService);
        List<TenantBasicInfoDto> result = new ArrayList<>();
        // The master tenant is excluded by its UUID, and names are compared lower-cased so the
        // order ignores case; each tenant costs one further find query.
        for (Tenant tenant : sessionFactory.getCurrentSession()
                .createQuery("from Tenant t where t.uuid <> :master order by lower(t.name)", Tenant.class)
                .setParameter("master", MultitenancyConstants.MASTER_TENANT_UUID)
                .getResultList()) {
            // A tenant with no statistics row still gets an entry, with the figure slots of its
            // array left null.
            result.add((TenantBasicInfoDto) transformer.transformTuple(row(tenant, find(tenant.getUuid())), null));
        }
        return result;
    }

    /**
     * The open errors and warnings of all tenants together, as last collected.
     */
    @Transactional(readOnly = true)
    public TenantStatisticItemResponse getTenantIssues() {
        TenantStatisticItemResponse response = new TenantStatisticItemResponse();
        // Summing over getTenantStatistics means the master tenant is never counted.
        for (TenantBasicInfoDto tenant : getTenantStatistics()) {
            // Reloads the row by the id the DTO carries; a tenant whose DTO has a null id is
            // skipped.
            TenantStatistics statistics = tenant.getTenantStatisticId() == null ? null
                    : sessionFactory.getCurrentSession().get(TenantStatistics.class, tenant.getTenantStatisticId());
            if (statistics != null) {
                // Null counts add 0 through value. For example, one tenant with 3 errors and 1
                // warning and another with null errors and 2 warnings give 3 errors, 3 warnings,
                // total 6.
                response.setErrorCount(response.getErrorCount() + value(statistics.getTenantErrorCount()))
                        .setWarningCount(response.getWarningCount() + value(statistics.getTenantWarningCount()));
            }
        }
        return response.setTotalIssues(response.getErrorCount() + response.getWarningCount());
    }

    private static int value(Integer count) {
        return count == null ? 0 : count;
    }

    /**
     * Builds the 31-slot array. Slots 0 to 5 hold the tenant id, UUID, name, connect-type ordinal,
     * enabled flag and state ordinal. Slots 6 to 28 hold the row's figures in the order of the
     * figures array, with both times as epoch milliseconds. Slot 29 holds the status ordinal and
     * slot 30 the local cloud repository count.
     */
    private static Object[] row(Tenant tenant, TenantStatistics s) {
        StateInfo state = tenant.getStateInfo();
        Object[] row = new Object[31];
        row[0] = tenant.getId();
        row[1] = tenant.getUuid();
        row[2] = tenant.getName();
        row[3] = (tenant.isRemoteTenant() ? ApiConstants.TENANT_CONNECT_TYPE.REMOTE_TENANT : ApiConstants.TENANT_CONNECT_TYPE.LOCAL_TENANT).ordinal();
        row[4] = state == null ? null : state.getEnabled();
        row[5] = state == null || state.getState() == null ? null : state.getState().ordinal();
        // The status ordinal sits after the copied figures, so it is filled even when the tenant
        // has no statistics row.
        row[29] = state == null || state.getStatus() == null ? null : state.getStatus().ordinal();
        if (s != null) {
            Object[] figures = {s.getId(), s.getTenantStatusOrder(), s.getJobErrorCount(), s.getJobWarningCount(), s.getJobStatusOrder(),
                    s.getTransporterErrorCount(), s.getTransporterWarningCount(), s.getTransporterStatusOrder(),
                    s.getRepositoryErrorCount(), s.getRepositoryWarningCount(), s.getRepositoryStatusOrder(),
                    s.getInventoryErrorCount(), s.getInventoryWarningCount(), s.getInventoryStatusOrder(),
                    s.getRepositoryAllocatedUsedStorage(), s.getRepositoryUsedStorage(), s.getRepositoryAllocatedAvailableStorage(),
                    s.getRepositoryAvailableStorage(), s.getTenantErrorCount(), s.getTenantWarningCount(),
                    s.getFinishedTime() == null ? null : s.getFinishedTime().getMillis(),
                    s.getLastDataUpdated() == null ? null : s.getLastDataUpdated().getMillis(), s.getRepositoryCount()};
            // The figures array has 23 entries, so copying from slot 6 fills slots 6 through 28
            // and leaves slot 29 untouched.
            System.arraycopy(figures, 0, row, 6, figures.length);
            row[30] = s.getLocalCloudRepositoryCount();
        }
        return row;
    }

    private TenantStatistics find(String tid) {
        // Ordering by id descending and taking one result picks the newest row; an empty result
        // gives null.
        List<TenantStatistics> list = sessionFactory.getCurrentSession()
                .createQuery("from TenantStatistics s where s.tenant.uuid = :tid order by s.id desc", TenantStatistics.class)
                .setParameter("tid", tid)
                .setMaxResults(1)
                .getResultList();
        return list.isEmpty() ? null : list.get(0);
    }
}
