package com.company.product.services.multitenancy;

/**
 * Constants of the multitenancy part.
 */
public final class MultitenancyConstants {

  /** Identifier (tenant UUID) of the master tenant. */
  public static final String MASTER_TENANT_UUID = "0";

  /** Database id the master tenant is known by in {@link com.company.product.services.multitenancy.util.TenantInfo}. */
  public static final Long MASTER_TENANT_ID = 0L;

  /**
   * Why a tenant's enabled state changes. Persisted by ordinal in StateInfo: keep the order.
   */
  public enum STATE_CHANGE_REASON {
    /** the program starts */
    STARTUP,
    /** a user enabled or disabled the tenant */
    MANUAL,
    /** the licence entered the limited mode */
    LIMITED,
    /** a configuration import */
    IMPORT,
    /** the database is switched (e.g. H2 to PostgreSQL) */
    SWITCH,
    /** the program enters or leaves maintenance */
    MAINTENANCE
  }

  private MultitenancyConstants() {
  }
}
