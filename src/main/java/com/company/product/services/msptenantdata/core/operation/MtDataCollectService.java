/*
 * Builds the list of tenants to collect from by joining two enabled-tenant queries of
 * TenantService. Each tenant becomes a TenantDataCollectInfo carrying its last update from the
 * statistics and its debug flag from a setting, and the infos are split into reachable and
 * unreachable sets. The reachable set is ordered with never-collected tenants first, then oldest
 * first, so a caller iterating it serves the stalest tenants first. The cleanup methods release a
 * leftover collection lock and delete a tenant's agenda, event, statistic and licence rows.
 */
package com.company.product.services.msptenantdata.core.operation;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantagenda.core.TenantAgendaService;
import com.company.product.services.msptenantdata.tenantevent.core.TenantEventService;
import com.company.product.services.msptenantdata.tenantlicense.core.operation.SaveCollectedTenantLicenseService;
import com.company.product.services.msptenantdata.tenantstatistic.core.TenantStatisticService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Which tenants the MSP console collects data from, in which order, and the cleanup when a tenant
 * goes away.
 */
@Service
public class MtDataCollectService {

    /**
     * Comma-separated uuids of the tenants whose collection is logged in detail.
     */
    static final String DEBUG_TENANTS_SETTING = "services.mt.data.collect.debug.tenants";

    @Autowired
    @Qualifier("AlerterMtDataCollect")
    private Alerter alerter;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TenantStatisticService tenantStatisticService;

    @Autowired
    private TenantAgendaService tenantAgendaService;

    @Autowired
    private TenantEventService tenantEventService;

    @Autowired
    private SaveCollectedTenantLicenseService saveCollectedTenantLicenseService;

    @Autowired
    private LockService lockService;

    /**
     * True only when tid equals one of the comma-separated entries after trimming; with the
     * setting "a, b", both "a" and "b" match, and a null tid never matches.
     */
    public boolean isEnabledDebugMode(String tid) {
        String value = settingsService.getStringValue(DEBUG_TENANTS_SETTING, "");
        return tid != null && value != null && Arrays.stream(value.split(",")).map(String::trim).anyMatch(tid::equals);
    }

    /**
     * The enabled tenants (local and remote) that can be collected from, those never collected
     * first, then the ones collected longest ago.
     */
    public Set<TenantDataCollectInfo> getSortedTenantDataCollectable() throws Exception {
        List<TenantDataCollectInfo> infos = new ArrayList<>();
        for (Tenant tenant : enabledTenants()) {
            // The last update comes from the tenant statistics; null means never collected and
            // sorts first below.
            TenantDataCollectInfo info = TenantDataCollectInfo.create(tenant, tenantStatisticService.getLastDataUpdated(tenant.getUuid()),
                    isEnabledDebugMode(tenant.getUuid()));
            if (!info.isInaccessible()) {
                infos.add(info);
            }
        }
        // Example: tenants with last updates T2, none and T1, where T1 is earlier, come out as
        // none, T1, T2.
        infos.sort(Comparator.comparing(TenantDataCollectInfo::getLastUpdate, Comparator.nullsFirst(Comparator.naturalOrder())));
        // LinkedHashSet keeps the sorted order; infos that are equal under
        // TenantDataCollectInfo.equals keep only their first position.
        return new LinkedHashSet<>(infos);
    }

    /**
     * The enabled tenants that cannot be reached.
     */
    public Set<TenantDataCollectInfo> getInaccessibleTenant() throws Exception {
        Set<TenantDataCollectInfo> result = new LinkedHashSet<>();
        for (Tenant tenant : enabledTenants()) {
            // Last update and debug flag stay empty because only isInaccessible is read here.
            TenantDataCollectInfo info = TenantDataCollectInfo.create(tenant, null, false);
            if (info.isInaccessible()) {
                result.add(info);
            }
        }
        return result;
    }

    private List<Tenant> enabledTenants() throws Exception {
        // The results for false come first, then those for true; a tenant returned by both calls
        // would appear twice.
        List<Tenant> tenants = new ArrayList<>(tenantService.getEnabledTenant(false));
        tenants.addAll(tenantService.getEnabledTenant(true));
        return tenants;
    }

    /**
     * Releases a collection lock left on the tenant.
     */
    public void clearTenantDataCollectLock(Long tenantId) {
        // Only a lock held for tenant data collection is released; a lock taken for any other
        // reason, or no lock at all, leaves the tenant untouched.
        LockResult lock = lockService.getLockedResult(ResourceConstants.TYPE.TENANT, tenantId);
        if (lock != null && lock.getLockReason() == LockingConstants.LOCK_REASON.TENANT_DATA_COLLECTION) {
            lockService.unlock(lock);
            alerter.l7info("services.mt.data.collect.lock.cleared", tenantId);
        }
    }

    /**
     * Removes everything collected from the tenant.
     */
    public void removeTenantCollectedData(Long tenantId, String tenantName) {
        // Agenda and event rows are removed first and their counts go into the log; statistic and
        // licence rows are removed without counts.
        int agendas = tenantAgendaService.removeByTenant(tenantId);
        int events = tenantEventService.removeByTenant(tenantId);
        tenantStatisticService.removeByTenant(tenantId);
        saveCollectedTenantLicenseService.removeByTenant(tenantId);
        alerter.l7info("services.mt.data.collect.tenant.data.removed", tenantName, agendas, events);
    }
}
