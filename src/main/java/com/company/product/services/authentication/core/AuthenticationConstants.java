/*
 * Builds, once at class load, the fixed permission tables used at sign-in. These are area
 * permissions mapped to the internal permissions they bring, an extra table for the master tenant,
 * default sets for every user and for users still awaiting two-factor, and the system user's full
 * authority map. The static block fills them in order, because the authority map is derived from
 * the tables before it. Each table is wrapped unmodifiable, and concat removes repeats from every
 * list while keeping first-seen order.
 */
package com.company.product.services.authentication.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Permissions granted with a sign-in.
 * <p>
 * A role holds area permissions, named {@code PERMISSION_<AREA>__<LEVEL>} (FULL_ACCESS, VIEW_ONLY, NO_ACCESS,
 * CUSTOM). Code checks the finer internal permissions ({@code PERMISSION_VIEW_USERS}, {@code PERMISSION_MANAGE_DI},
 * ...); {@link #permissionsMapping} says which internal permissions an area permission brings.
 */
public final class AuthenticationConstants {

  /**
   * Reused by the CONF and CONF_GENERAL entries; 11 permissions.
   */
  private static final String[] VIEW_CONFIGURATION = {
      "PERMISSION_ACCESS_CONFIGURATION", "PERMISSION_ACCESS_CONFIGURATION_GENERAL", "PERMISSION_VIEW_LICENSE",
      "PERMISSION_VIEW_PRODUCT_CONFIGURATION_INFO", "PERMISSION_VIEW_EMAIL_SETTINGS", "PERMISSION_VIEW_BRANDING",
      "PERMISSION_VIEW_SELF_BACKUP", "PERMISSION_VIEW_SSL_CERTIFICATE_CONFIGURATION", "PERMISSION_VIEW_BANDWIDTH_THROTTLING",
      "PERMISSION_LIST_NETWORK_MAPPINGS", "PERMISSION_VIEW_TAPE_BACKUP"};

  /**
   * Reused only by CONF__FULL_ACCESS and CONF_GENERAL__FULL_ACCESS; 12 permissions.
   */
  private static final String[] MANAGE_CONFIGURATION = {
      "PERMISSION_MANAGE_SETTINGS", "PERMISSION_MANAGE_EXPERT_SETTINGS", "PERMISSION_MANAGE_EMAIL_SETTINGS",
      "PERMISSION_TEST_EMAIL_CONFIGURATION", "PERMISSION_CHECK_EMAIL_CONFIGURATION", "PERMISSION_MANAGE_BRANDING",
      "PERMISSION_PROCESS_IMAGES", "PERMISSION_MANAGE_SELF_BACKUP", "PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION",
      "PERMISSION_MANAGE_BANDWIDTH_THROTTLING", "PERMISSION_MANAGE_NETWORK_MAPPINGS", "PERMISSION_REMOVE_NETWORK_MAPPINGS"};

  /**
   * Reused by both CONF entries and both CONF_INVENTORY entries; 12 permissions.
   */
  private static final String[] VIEW_INVENTORY = {
      "PERMISSION_VIEW_DI", "PERMISSION_VIEW_HYPERV_DI", "PERMISSION_VIEW_NUTANIX_DI", "PERMISSION_VIEW_PHYSICAL_DI",
      "PERMISSION_VIEW_AWS_DI", "PERMISSION_VIEW_AWS_ENTITY", "PERMISSION_VIEW_AZURE_DI", "PERMISSION_VIEW_AZURE_ENTITY",
      "PERMISSION_VIEW_OFFICE365_DI", "PERMISSION_VIEW_RMAN_DI", "PERMISSION_VIEW_HPE_NIMBLE_DI",
      "PERMISSION_VIEW_HPE_ALLETRA_5000_6000_DI"};

  /**
   * Reused by CONF__FULL_ACCESS and CONF_INVENTORY__FULL_ACCESS; 11 permissions.
   */
  private static final String[] MANAGE_INVENTORY = {
      "PERMISSION_EDIT_CONFIGURATION_INVENTORY", "PERMISSION_MANAGE_DI", "PERMISSION_MANAGE_HYPERV_DI",
      "PERMISSION_MANAGE_NUTANIX_DI", "PERMISSION_MANAGE_PHYSICAL_DI", "PERMISSION_MANAGE_AWS_DI",
      "PERMISSION_MANAGE_AZURE_DI", "PERMISSION_MANAGE_OFFICE365_DI", "PERMISSION_MANAGE_RMAN_DI",
      "PERMISSION_MANAGE_HPE_NIMBLE_DI", "PERMISSION_MANAGE_HPE_ALLETRA_5000_6000_DI"};

  /**
   * The whole content of JOB_RECOVERY__FULL_ACCESS.
   */
  private static final String[] RECOVERY = {
      "PERMISSION_RUN_FLR", "PERMISSION_RUN_DISK_MOUNT", "PERMISSION_RUN_OLR_MS_AD", "PERMISSION_RUN_OLR_MS_EXCHANGE",
      "PERMISSION_RUN_OLR_MS_SQL", "PERMISSION_RUN_OFFICE365_RECOVERY"};

  /** Area permission (held by a role) to the internal permissions it brings. */
  public static final Map<String, List<String>> permissionsMapping;

  /** On the master tenant, an area permission of the role brings these further permissions. */
  public static final Map<String, List<String>> permissionsMTMapping;

  /** Granted to every signed-in user, whatever the role. */
  public static final Set<String> defaultPermissionsForAllUsers;

  /** Granted while the second sign-in step (two-factor) is still awaited. */
  public static final Set<String> defaultPermissionsForAllUsersBeforeCompletedTwoFa;

  /** The system user's authorities: every permission. */
  public static final Map<String, SimpleGrantedAuthority> defaultAuthoritiesMap;

  static {
    // LinkedHashMap keeps the put order, which later fixes the order of the system user's
    // authorities.
    Map<String, List<String>> m = new LinkedHashMap<>();
    // The whole-configuration area unions the general and inventory blocks plus transporter and
    // repository permissions: 11 + 12 + 12 + 11 + 5 = 51 entries, none repeated.
    m.put("PERMISSION_CONF__FULL_ACCESS", concat(VIEW_CONFIGURATION, MANAGE_CONFIGURATION, VIEW_INVENTORY, MANAGE_INVENTORY,
        new String[]{"PERMISSION_VIEW_TRANSPORTERS", "PERMISSION_MANAGE_TRANSPORTERS", "PERMISSION_EDIT_CONFIGURATION_TRANSPORTERS",
            "PERMISSION_VIEW_REPOSITORIES", "PERMISSION_MANAGE_REPOSITORIES"}));
    // View-only is 11 + 12 + 2 = 25 entries.
    m.put("PERMISSION_CONF__VIEW_ONLY", concat(VIEW_CONFIGURATION, VIEW_INVENTORY,
        new String[]{"PERMISSION_VIEW_TRANSPORTERS", "PERMISSION_VIEW_REPOSITORIES"}));
    // CUSTOM brings only the permission to enter the area, nothing beneath it.
    m.put("PERMISSION_CONF__CUSTOM", concat(new String[]{"PERMISSION_ACCESS_CONFIGURATION"}));
    m.put("PERMISSION_CONF_GENERAL__FULL_ACCESS", concat(VIEW_CONFIGURATION, MANAGE_CONFIGURATION));
    m.put("PERMISSION_CONF_GENERAL__VIEW_ONLY", concat(VIEW_CONFIGURATION));
    m.put("PERMISSION_CONF_GENERAL__CUSTOM", concat(new String[]{"PERMISSION_ACCESS_CONFIGURATION",
        "PERMISSION_ACCESS_CONFIGURATION_GENERAL"}));
    // User management has FULL_ACCESS and VIEW_ONLY entries but no CUSTOM one.
    m.put("PERMISSION_CONF_GENERAL_USER_MANAGEMENT__FULL_ACCESS", concat(new String[]{"PERMISSION_VIEW_USERS",
        "PERMISSION_MANAGE_USERS", "PERMISSION_VIEW_USER_MANAGEMENT", "PERMISSION_MANAGE_USER_MANAGEMENT"}));
    m.put("PERMISSION_CONF_GENERAL_USER_MANAGEMENT__VIEW_ONLY", concat(new String[]{"PERMISSION_VIEW_USERS",
        "PERMISSION_VIEW_USER_MANAGEMENT"}));
    m.put("PERMISSION_CONF_INVENTORY__FULL_ACCESS", concat(VIEW_INVENTORY, MANAGE_INVENTORY));
    m.put("PERMISSION_CONF_INVENTORY__VIEW_ONLY", concat(VIEW_INVENTORY));
    m.put("PERMISSION_CONF_TRANSPORTER__FULL_ACCESS", concat(new String[]{"PERMISSION_VIEW_TRANSPORTERS",
        "PERMISSION_MANAGE_TRANSPORTERS", "PERMISSION_EDIT_CONFIGURATION_TRANSPORTERS"}));
    m.put("PERMISSION_CONF_TRANSPORTER__VIEW_ONLY", concat(new String[]{"PERMISSION_VIEW_TRANSPORTERS"}));
    m.put("PERMISSION_CONF_REPOSITORY__FULL_ACCESS", concat(new String[]{"PERMISSION_VIEW_REPOSITORIES",
        "PERMISSION_MANAGE_REPOSITORIES"}));
    m.put("PERMISSION_CONF_REPOSITORY__VIEW_ONLY", concat(new String[]{"PERMISSION_VIEW_REPOSITORIES"}));
    // Job areas map only their FULL_ACCESS level, and backup and backup-copy bring the same single
    // permission.
    m.put("PERMISSION_JOB_BACKUP__FULL_ACCESS", concat(new String[]{"PERMISSION_LIST_JOB_SAVEPOINTS"}));
    m.put("PERMISSION_JOB_BACKUP_COPY__FULL_ACCESS", concat(new String[]{"PERMISSION_LIST_JOB_SAVEPOINTS"}));
    m.put("PERMISSION_JOB_RECOVERY__FULL_ACCESS", concat(RECOVERY));
    // MONITORING and MONITORING_ALERT map to identical lists at each level.
    m.put("PERMISSION_MONITORING__FULL_ACCESS", concat(new String[]{"PERMISSION_ACCESS_MONITORING_ALERT",
        "PERMISSION_EDIT__MONITORING_ALERT"}));
    m.put("PERMISSION_MONITORING__VIEW_ONLY", concat(new String[]{"PERMISSION_ACCESS_MONITORING_ALERT"}));
    m.put("PERMISSION_MONITORING_ALERT__FULL_ACCESS", concat(new String[]{"PERMISSION_ACCESS_MONITORING_ALERT",
        "PERMISSION_EDIT__MONITORING_ALERT"}));
    m.put("PERMISSION_MONITORING_ALERT__VIEW_ONLY", concat(new String[]{"PERMISSION_ACCESS_MONITORING_ALERT"}));
    // An unmodifiable view over a local map that no other code holds, so the table cannot change
    // after class load.
    permissionsMapping = Collections.unmodifiableMap(m);

    // Master-tenant extras; this table holds one key.
    Map<String, List<String>> mt = new LinkedHashMap<>();
    mt.put("PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__FULL_ACCESS", concat(new String[]{"PERMISSION_MANAGE_MSP"}));
    permissionsMTMapping = Collections.unmodifiableMap(mt);

    // Five permissions, in the listed order.
    defaultPermissionsForAllUsers = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
        "PERMISSION_VIEW_BASIC_INVENTORY", "PERMISSION_VIEW_TRANSPORTER_INFO", "PERMISSION_VIEW_REPOSITORIES_INFO",
        "PERMISSION_VIEW_GLOBAL_SEARCH_INVENTORY", "PERMISSION_VIEW_GLOBAL_SEARCH_REPOSITORIES")));

    // A subset of the set above: only PERMISSION_VIEW_BASIC_INVENTORY.
    defaultPermissionsForAllUsersBeforeCompletedTwoFa = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
        "PERMISSION_VIEW_BASIC_INVENTORY")));

    // Must run after the tables above are assigned, since it reads them.
    Set<String> all = new LinkedHashSet<>();
    // Both the area keys and their internal permissions become authorities. The set drops repeats,
    // so PERMISSION_VIEW_TRANSPORTERS, which appears under four keys, is stored once.
    permissionsMapping.forEach((k, v) -> {
      all.add(k);
      all.addAll(v);
    });
    // Only the values of the master-tenant table are added here; its key comes from the explicit
    // list below.
    permissionsMTMapping.values().forEach(all::addAll);
    // The two-factor set needs no step of its own, as its only permission is already in this set.
    all.addAll(defaultPermissionsForAllUsers);
    // Permissions not reached through the lines above, including the master-tenant table's key.
    all.addAll(Arrays.asList("PERMISSION_MASTER_TENANT", "PERMISSION_VIEW_TENANTS", "PERMISSION_SHOW_TENANTS",
        "PERMISSION_SHOW_TENANT_ADDRESS_BAR", "PERMISSION_MANAGE_TENANTS", "PERMISSION_EDIT_TENANTS",
        "PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__FULL_ACCESS", "PERMISSION_SEND_CRM_BUNDLE", "PERMISSION_SEND_USAGE_BUNDLE",
        "PERMISSION_JOB_REAL_TIME_REPLICATION__FULL_ACCESS"));
    // Each authority is keyed by its own permission string, in the set's order.
    Map<String, SimpleGrantedAuthority> auth = new LinkedHashMap<>();
    all.forEach(p -> auth.put(p, new SimpleGrantedAuthority(p)));
    defaultAuthoritiesMap = Collections.unmodifiableMap(auth);
  }

  /**
   * Merges the arrays in order, keeps the first occurrence of each name and returns an
   * unmodifiable list; List.copyOf throws NullPointerException on a null element. For example, {A,
   * B} and {B, C} give [A, B, C].
   */
  private static List<String> concat(String[]... parts) {
    Set<String> s = new LinkedHashSet<>();
    for (String[] part : parts) {
      s.addAll(Arrays.asList(part));
    }
    return List.copyOf(s);
  }

  /**
   * Holds only constants, so it cannot be instantiated.
   */
  private AuthenticationConstants() {
  }
}
