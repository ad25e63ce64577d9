package com.company.product.services.multitenancy.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.version.VersionService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Which tenant the current thread works for, and what is known about the tenants.
 * <p>
 * The tenant identifier is the tenant's UUID; "0" is the master tenant. A request under {@code /t/<tid>/...} or a
 * run-as closure sets it for the thread; a thread without one works for the master tenant. The tenants known to the
 * running program (those the tenant lifecycle has started) are kept here, so the static checks need no database.
 */
@Service
public class MultitenancyInfoService {

  private static final ThreadLocal<String> TENANT_IDENTIFIER = new ThreadLocal<>();

  /** Non-master tenants known to the running program, by tenant UUID. */
  private static final Map<String, TenantInfo> TENANTS = new ConcurrentHashMap<>();

  private static volatile boolean masterTenantEnabled;

  @Autowired
  private GenericResolver gr;

  @Autowired
  @Lazy
  private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

  // ---- the current thread's tenant

  /**
   * The current tenant; the master tenant ("0") when the thread has none.
   */
  public static String getTenantIdentifier() {
    String tid = TENANT_IDENTIFIER.get();
    return tid != null ? tid : MultitenancyConstants.MASTER_TENANT_UUID;
  }

  /**
   * The current tenant as set, null when the thread has none.
   */
  public static String getTenantIdentifierEvenIfEmpty() {
    return TENANT_IDENTIFIER.get();
  }

  /**
   * Sets the current thread's tenant; an empty identifier means the master tenant.
   */
  public static void setTenantIdentifier(String tid) {
    TENANT_IDENTIFIER.set(tid == null || tid.isEmpty() ? MultitenancyConstants.MASTER_TENANT_UUID : tid);
  }

  public static void setTenantIdentifierEvenIfEmpty(String tid) {
    if (tid == null) {
      TENANT_IDENTIFIER.remove();
    } else {
      TENANT_IDENTIFIER.set(tid);
    }
  }

  // ---- static checks

  public static boolean isMultitenancyModeEnabled() {
    return VersionService.isMultitenantMode();
  }

  public static boolean isMasterTenant(String tid) {
    return MultitenancyConstants.MASTER_TENANT_UUID.equals(tid);
  }

  public static boolean isMasterTenant() {
    return isMasterTenant(getTenantIdentifier());
  }

  public static boolean isMasterTenantEnabled() {
    return masterTenantEnabled;
  }

  public static boolean isEnabled(String tid) {
    if (isMasterTenant(tid)) {
      return masterTenantEnabled;
    }
    TenantInfo ti = tid != null ? TENANTS.get(tid) : null;
    return ti != null && ti.isEnabled();
  }

  public static boolean isRemoteTenant(String tid) {
    TenantInfo ti = tid != null ? TENANTS.get(tid) : null;
    return ti != null && ti.isRemoteTenant();
  }

  /**
   * Is the current tenant a remote tenant?
   */
  public static boolean isRemoteTenant() {
    return isRemoteTenant(getTenantIdentifier());
  }

  // ---- kept up to date by the tenant lifecycle (MultitenancyService)

  public static void setMasterTenantEnabled(boolean enabled) {
    masterTenantEnabled = enabled;
  }

  public static void putTenant(TenantInfo tenantInfo) {
    if (!isMasterTenant(tenantInfo.getIdentifier())) {
      TENANTS.put(tenantInfo.getIdentifier(), new TenantInfo(tenantInfo));
    }
  }

  public static void setTenantEnabled(String tid, boolean enabled) {
    if (isMasterTenant(tid)) {
      masterTenantEnabled = enabled;
      return;
    }
    TENANTS.computeIfPresent(tid, (k, ti) -> new TenantInfo(ti, enabled));
  }

  public static void removeTenant(String tid) {
    if (tid != null) {
      TENANTS.remove(tid);
    }
  }

  /**
   * The identifiers of all known tenants except the master.
   */
  public static java.util.Set<String> getKnownTenantIdentifiers() {
    return java.util.Set.copyOf(TENANTS.keySet());
  }

  // ---- queries

  /**
   * The master tenant's or a known tenant's info (a copy), null for an unknown tenant.
   */
  public TenantInfo getTenantInfo(String tid) {
    if (isMasterTenant(tid)) {
      return TenantInfo.createMasterTenant(masterTenantEnabled);
    }
    TenantInfo ti = tid != null ? TENANTS.get(tid) : null;
    return ti != null ? new TenantInfo(ti) : null;
  }

  /** The current thread's tenant's info (see {@link #getTenantInfo(String)}). */
  public TenantInfo getTenantInfo() {
    return getTenantInfo(getTenantIdentifier());
  }

  /** All known tenants except the master. */
  public Map<String, TenantInfo> getTenants() {
    return collect(ti -> true, false);
  }

  public Map<String, TenantInfo> getTenantsWithMaster() {
    return collect(ti -> true, true);
  }

  /** Enabled local tenants, without the master. */
  public Map<String, TenantInfo> getEnabledLocalTenants() {
    return collect(ti -> ti.isEnabled() && !ti.isRemoteTenant(), false);
  }

  /** Enabled local tenants and the master tenant when it is enabled. */
  public Map<String, TenantInfo> getEnabledLocalTenantsWithMaster() {
    return collect(ti -> ti.isEnabled() && !ti.isRemoteTenant(), true);
  }

  /** Enabled local and remote tenants, without the master. */
  public Map<String, TenantInfo> getEnabledLocalAndRemoteTenants() {
    return collect(TenantInfo::isEnabled, false);
  }

  public boolean isRemoteTenantConnected(String tid) {
    return isRemoteTenant(tid) && remoteTenantConnectionInfoService.isConnected(tid);
  }

  /**
   * The master tenant is always accessible; a remote tenant while it is connected; a local tenant unless its last
   * discovery found it inaccessible.
   */
  public boolean isAccessible(String tid) {
    if (isMasterTenant(tid)) {
      return true;
    }
    if (isRemoteTenant(tid)) {
      return isRemoteTenantConnected(tid);
    }
    Tenant tenant = getLocalTenant(tid);
    return tenant != null && (tenant.getStateInfo() == null
        || tenant.getStateInfo().getState() != Stateful.STATE.INACCESSIBLE);
  }

  /**
   * The tenant record (kept in the master tenant's database), null when there is none.
   */
  public Tenant getLocalTenant(final String tid) {
    return new RunAsClosure() {
      @Override
      public <T> T execute() throws Exception {
        return (T) gr.getByUuid(Tenant.class, tid);
      }
    }.runAsMasterSystemNoException();
  }

  /**
   * The licence units allocated to each tenant, by tenant UUID.
   */
  public Map<String, AllocationInfo> getTenantAllocationInfo() {
    Map<String, AllocationInfo> result = new LinkedHashMap<>();
    for (String tid : getTenants().keySet()) {
      Tenant tenant = getLocalTenant(tid);
      if (tenant == null || tenant.getLicenseAllocationInfo() == null) {
        continue;
      }
      LicenseAllocationInfo lai = tenant.getLicenseAllocationInfo();
      result.put(tid, new AllocationInfo(lai.getAllocated(), lai.getAllocatedProtectedVms(), lai.getAllocatedEc2Instances(),
          lai.getAllocatedPhysicalServers(), lai.getAllocatedPhysicalWorkstations(), lai.getAllocatedOffice365Users(),
          lai.getAllocatedOracleDatabases(), lai.getAllocatedTotalNasSize(), lai.getAllocatedForRtr(),
          lai.getAllocatedProtectedVmsForRtr(), lai.getAllocatedForMonitoring(), lai.getAllocatedTotalNasSizeSubscription()));
    }
    return result;
  }

  private Map<String, TenantInfo> collect(Predicate<TenantInfo> filter, boolean withMaster) {
    Map<String, TenantInfo> result = new LinkedHashMap<>();
    if (withMaster) {
      TenantInfo master = TenantInfo.createMasterTenant(masterTenantEnabled);
      if (filter.test(master)) {
        result.put(master.getIdentifier(), master);
      }
    }
    for (TenantInfo ti : TENANTS.values()) {
      if (filter.test(ti)) {
        result.put(ti.getIdentifier(), new TenantInfo(ti));
      }
    }
    return result;
  }
}
