/*
 * Recomputes a tenant's alarm statistics in two passes and stores them. If the tenant is enabled,
 * the first pass runs as that tenant's system account and counts open warnings and errors in its
 * own database. The second pass runs as the master system account. It counts the master-held
 * alarms about the tenant, merges both sets of counts into the StatsInfo, derives the alarm state
 * and saves it. The lifecycle hooks run this for non-master tenants after enable or disable, and
 * report failures instead of throwing.
 */
package com.company.product.services.multitenancy.tenant;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.tenant.model.StatsInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Keeps each tenant's alarm statistics (StatsInfo): the open warnings and errors inside the tenant, those the
 * master tenant holds about it, and the resulting alarm state shown in the tenant list. Updated when a tenant is
 * enabled or disabled, and on request ({@link #update(String)}).
 */
@Service("tenantStatsUpdater")
public class TenantStatsUpdater implements TenantLifecycleAware {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterMt")
    private Alerter alerter;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // The master tenant is skipped.
        if (!request.isMasterTenant()) {
            // updateQuietly reports a failure through the alerter, so it does not propagate into
            // the lifecycle step.
            updateQuietly(request.getTid());
        }
    }

    @Override
    public void tenantAfterDisable(TenantLifecycleRequest request) {
        if (!request.isMasterTenant()) {
            updateQuietly(request.getTid());
        }
    }

    /**
     * Counts the tenant's open alarms again and stores the statistics.
     */
    public void update(final String tid) throws TenantServiceException {
        try {
            // Inside counts are taken only while the tenant is enabled; a disabled tenant's
            // database is not queried.
            final boolean running = com.company.product.services.multitenancy.core.MultitenancyInfoService.isEnabled(tid);
            // The anonymous closure cannot assign local variables, so its two counts come back
            // through this array: index 0 holds warnings and index 1 holds errors.
            final long[] inside = new long[2];
            if (running) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() {
                        inside[0] = countOpenAlarms(PlatformEventConstants.SEVERITY.WARNING, null);
                        inside[1] = countOpenAlarms(PlatformEventConstants.SEVERITY.ERROR, null);
                        return null;
                    }
                }.runAsSystem(tid);
            }
            new RunAsClosure() {
                @Override
                public <T> T execute() {
                    // tid is looked up as the tenant's uuid in the master database. A missing
                    // tenant, or one without StatsInfo, ends the update without saving anything.
                    Tenant tenant = gr.getByUuid(Tenant.class, tid);
                    if (tenant == null || tenant.getStatsInfo() == null) {
                        return null;
                    }
                    long outsideWarnings = countOpenAlarms(PlatformEventConstants.SEVERITY.WARNING, tenant.getId());
                    long outsideErrors = countOpenAlarms(PlatformEventConstants.SEVERITY.ERROR, tenant.getId());
                    StatsInfo stats = tenant.getStatsInfo();
                    // For a disabled tenant the inside counts from the previous run are kept, not
                    // zeroed, so they still count toward the alarm state.
                    if (running) {
                        stats.setInsideWarnings(inside[0]).setInsideErrors(inside[1]);
                    }
                    stats.setOutsideWarnings(outsideWarnings).setOutsideErrors(outsideErrors);
                    // nz treats inside counts that were never set as 0. Example: stored inside
                    // errors 0, outside errors 2 and 5 warnings give errors 2, so the state is
                    // ERROR. With no errors and 3 warnings the state is WARNING, and with all
                    // counts zero it is OK.
                    long errors = nz(stats.getInsideErrors()) + outsideErrors;
                    long warnings = nz(stats.getInsideWarnings()) + outsideWarnings;
                    stats.setAlarmState(errors > 0 ? StatsInfo.ALARM_STATE.ERROR
                            : warnings > 0 ? StatsInfo.ALARM_STATE.WARNING : StatsInfo.ALARM_STATE.OK);
                    stats.setUpdated(DatetimeUtils.getCurrentDatetime());
                    gr.save(stats);
                    return null;
                }
            }.runAsMasterSystem();
        } catch (Throwable t) {
            // Failures from either closure, or from the enabled check, are wrapped here.
            throw new TenantServiceException(t);
        }
    }

    private void updateQuietly(String tid) {
        try {
            update(tid);
        } catch (Throwable t) {
            // The failure is only reported; the caller goes on.
            alerter.error(t);
        }
    }

    /**
     * Open (not dismissed) alarms of the severity in the current tenant's database; with a tenant id, only those
     * about that tenant.
     */
    private long countOpenAlarms(PlatformEventConstants.SEVERITY severity, Long tenantId) {
        // Without a tenant id, every open alarm of the severity is counted, in the database of the
        // tenant the call currently runs as.
        if (tenantId == null) {
            return gr.getInstanceCount(Event.class, null, "type", PlatformEventConstants.TYPE.ALARM,
                    "severity", severity, "dismissed", Boolean.FALSE);
        }
        // With a tenant id, the alarm must also refer to that tenant: lParam holds its numeric id
        // and rParam the tenant resource type uuid.
        return gr.getInstanceCount(Event.class, null, "type", PlatformEventConstants.TYPE.ALARM,
                "severity", severity, "dismissed", Boolean.FALSE,
                "lParam", tenantId, "rParam", ResourceConstants.TYPE.TENANT.getTypeUuid());
    }

    private static long nz(Long value) {
        return value != null ? value : 0L;
    }
}
