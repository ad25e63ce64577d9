/*
 * Reassigns existing users to built-in roles during a Liquibase update, then removes the 'Guest
 * extended' role if nobody ends up in it. execute first loads role ids by name from ROLES into a
 * map keyed by DEFAULT_ROLES, with each entry pairing a role id with an empty user id list. If
 * USERS has rows, mapUserRole fills those lists by classifying each non-system user with getRole,
 * and migrateData sends one bulk ROLEID update per role. The map is the state shared by every
 * step, so initMap must run first; exceptions are wrapped in CustomChangeException.
 */
package com.company.product.updater.updates.v9_4;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.lang3.StringUtils;

public class MigrateUserData extends AbstractCustomTaskChange {

    /**
     * A TENANTID equal to this string, like a null one, marks a user of the master tenant.
     */
    private static final String MASTER_TENANT_UUID = "0";

    /**
     * Constant order matters: the query and the predicates compare USERS.TYPE with ordinal(), so
     * SYSTEM is 0, ADMIN 1 and GUEST 2.
     */
    enum TYPE {
        SYSTEM,
        ADMIN,
        GUEST
    }

    /**
     * Each roleName must equal a ROLES.NAME exactly (case-sensitive equals) for initMap to pick up
     * that role's id.
     */
    enum DEFAULT_ROLES {
        ADMINISTRATOR("Administrator"),
        ROLE_GUEST("View only"),
        ROLE_GUEST_EXTENDED("Guest extended"),
        ROLE_ADMIN_TENANT("Self-service user"),
        ROLE_ADMIN_TENANT_EXTENDED("Self-service administrator");

        private String roleName;

        DEFAULT_ROLES(String roleName) {
            this.roleName = roleName;
        }

        public String getRoleName() {
            return roleName;
        }
    }

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // Values pair a role id with the ids of users to move to it; a role whose name is
            // absent from ROLES gets no entry.
            final Map<DEFAULT_ROLES, Pair<Long, List<Long>>> migrationDataMap = new HashMap<>();
            initMap(conn, migrationDataMap);
            if (alreadyHasUserData(conn)) {
                mapUserRole(conn, migrationDataMap);
                migrateData(conn, migrationDataMap);
            }

            // Runs even when USERS is empty, in which case the 'Guest extended' list stays empty
            // and the role is deleted; it expects initMap to have added an entry for this role.
            deleteRoleIfEmptyUser(conn, DEFAULT_ROLES.ROLE_GUEST_EXTENDED, migrationDataMap);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void migrateData(final Connection conn, Map<DEFAULT_ROLES, Pair<Long, List<Long>>> DEFAULT_ROLES_MAP) throws SQLException {
        // Each user id sits in at most one list, because getRole returns a single role, so the
        // updates never overlap and their order does not matter.
        for (Map.Entry<DEFAULT_ROLES, Pair<Long, List<Long>>> entry : DEFAULT_ROLES_MAP.entrySet()) {
            updateUser(conn, entry.getValue());
        }
    }

    private void deleteRoleIfEmptyUser(Connection conn, DEFAULT_ROLES role, Map<DEFAULT_ROLES, Pair<Long, List<Long>>> migrationDataMap) throws SQLException {
        if (!migrationDataMap.get(role).getTwo().isEmpty()) {
            return;
        }

        long roleId = migrationDataMap.get(role).getOne();
        final CallableStatement call = conn.prepareCall(
                MessageFormat.format("delete from ROLES where id = {0}", wrapValue(roleId))
        );
        call.executeUpdate();
        call.close();
    }

    private void updateUser(Connection conn, Pair<Long, List<Long>> usersRole) throws SQLException {
        List<Long> ids = usersRole.getTwo();
        // An empty list would produce 'in ()', which is not valid SQL, so nothing is sent.
        if (ids.isEmpty()) {
            return;
        }
        Long roleId = usersRole.getOne();
        try (Statement stmt = conn.createStatement()) {
            // Ids are joined before formatting, e.g. [4, 7, 9] becomes '4,7,9', giving one UPDATE
            // for the whole role.
            stmt.executeUpdate(
                    MessageFormat.format(
                            "update USERS set ROLEID = {0} where id in ({1})",
                            wrapValue(roleId), StringUtils.joinWith(",", ids.toArray()))
            );
        }
    }

    private void initMap(Connection conn, Map<DEFAULT_ROLES, Pair<Long, List<Long>>> migrateDataMap) throws SQLException {
        CallableStatement call = conn.prepareCall("select r.ID, r.NAME from ROLES as r");
        ResultSet rs = call.executeQuery();
        while (rs.next()) {
            long roleId = rs.getLong(1);
            String name = rs.getString(2);
            // If two ROLES rows share a name, the later row's id replaces the earlier entry; every
            // list starts empty and is filled by mapUserRole.
            if (DEFAULT_ROLES.ADMINISTRATOR.getRoleName().equals(name)) {
                migrateDataMap.put(DEFAULT_ROLES.ADMINISTRATOR, new ImmutablePair(roleId, new ArrayList<>()));
            } else if (DEFAULT_ROLES.ROLE_GUEST.getRoleName().equals(name)) {
                migrateDataMap.put(DEFAULT_ROLES.ROLE_GUEST, new ImmutablePair(roleId, new ArrayList<>()));
            } else if (DEFAULT_ROLES.ROLE_GUEST_EXTENDED.getRoleName().equals(name)) {
                migrateDataMap.put(DEFAULT_ROLES.ROLE_GUEST_EXTENDED, new ImmutablePair(roleId, new ArrayList<>()));
            } else if (DEFAULT_ROLES.ROLE_ADMIN_TENANT.getRoleName().equals(name)) {
                migrateDataMap.put(DEFAULT_ROLES.ROLE_ADMIN_TENANT, new ImmutablePair(roleId, new ArrayList<>()));
            } else if (DEFAULT_ROLES.ROLE_ADMIN_TENANT_EXTENDED.getRoleName().equals(name)) {
                migrateDataMap.put(DEFAULT_ROLES.ROLE_ADMIN_TENANT_EXTENDED, new ImmutablePair(roleId, new ArrayList<>()));
            }
        }
        call.close();
    }

    /**
     * Admin user belonged to the master tenant with the empty permissions
     */
    private static boolean isMasterAdmin(int type, String tenantUuid, String permissions) {
        // StringUtils.isEmpty treats both null and "" as empty permissions.
        return TYPE.ADMIN.ordinal() == type && isBelongMasterTenant(tenantUuid) && StringUtils.isEmpty(permissions);
    }

    /**
     * Guest user with empty permission
     */
    private static boolean isGuest(int type, String permissions) {
        return TYPE.GUEST.ordinal() == type && StringUtils.isEmpty(permissions);
    }

    /**
     * Guest user with non-empty permission
     */
    private static boolean isGuestExtended(int type, String permissions) {
        return TYPE.GUEST.ordinal() == type && StringUtils.isNotEmpty(permissions);
    }

    /**
     * Admin user belonged to non-master tenant with the empty permissions
     */
    private static boolean isAdminTenant(int type, String tenantUuid, String permissions) {
        return TYPE.ADMIN.ordinal() == type && !isBelongMasterTenant(tenantUuid) && StringUtils.isEmpty(permissions);
    }

    /**
     * Admin user is non-master belonged with non-empty permissions.
     */
    private static boolean isAdminTenantExtended(int type, String tenantUuid, String permissions) {
        return type == TYPE.ADMIN.ordinal() && !isBelongMasterTenant(tenantUuid) && StringUtils.isNotEmpty(permissions);
    }

    private static boolean isBelongMasterTenant(String tid) {
        // A null TENANTID counts as master, so it is classified the same way as '0'.
        return tid == null || MASTER_TENANT_UUID.equals(tid);
    }

    private void mapUserRole(Connection conn, Map<DEFAULT_ROLES, Pair<Long, List<Long>>> migrateDataMap) throws SQLException {
        // SYSTEM users are excluded by TYPE != 0, so they keep their current ROLEID.
        try (CallableStatement call = conn.prepareCall("Select u.ID, u.TYPE, u.TENANTID, u.PERMISSIONS from USERS u where u.TYPE !=" + TYPE.SYSTEM.ordinal())) {
            if (!call.execute() || call.getResultSet() == null) {
                return;
            }

            final ResultSet rs = call.getResultSet();
            while (rs.next()) {
                Long userId = rs.getLong(1);
                int type = rs.getInt(2);
                String tenantId = rs.getString(3);
                String permissions = rs.getString(4);

                // A user whose classified role has no map entry is skipped and left unchanged.
                Pair<Long, List<Long>> pair = migrateDataMap.get(getRole(type, tenantId, permissions));
                if (pair != null && pair.getTwo() != null) {
                    pair.getTwo().add(userId);
                }
            }
        }
    }

    /**
     * The checks cover disjoint cases. For example, type 1 with tenant '0' and empty permissions
     * gives ADMINISTRATOR, type 1 with tenant 'abc' and permissions 'x' gives
     * ROLE_ADMIN_TENANT_EXTENDED, and type 2 with permissions 'x' gives ROLE_GUEST_EXTENDED. A
     * master-tenant admin with non-empty permissions, or a type other than 1 or 2, matches nothing
     * and throws, which aborts the whole change.
     */
    private DEFAULT_ROLES getRole(int type, String tenantId, String permissions) {
        if (isMasterAdmin(type, tenantId, permissions)) {
            return DEFAULT_ROLES.ADMINISTRATOR;
        } else if (isGuest(type, permissions)) {
            return DEFAULT_ROLES.ROLE_GUEST;
        } else if (isAdminTenant(type, tenantId, permissions)) {
            return DEFAULT_ROLES.ROLE_ADMIN_TENANT;
        } else if (isAdminTenantExtended(type, tenantId, permissions)) {
            return DEFAULT_ROLES.ROLE_ADMIN_TENANT_EXTENDED;
        } else if (isGuestExtended(type, permissions)) {
            return DEFAULT_ROLES.ROLE_GUEST_EXTENDED;
        }
        throw new FeatureNotSupportedException("Feature not supported");
    }

    /**
     * Returns true only for a non-zero COUNT(*); an empty table therefore skips classification and
     * updates.
     */
    private boolean alreadyHasUserData(Connection conn) throws SQLException {
        CallableStatement call = conn.prepareCall("select COUNT (*) from USERS");
        if (!call.execute() || call.getResultSet() == null) {
            call.close();
            return false;
        }

        final ResultSet rs = call.getResultSet();
        if (rs.next()) {
            boolean hasUser = rs.getInt(1) != 0;
            call.close();
            return hasUser;
        }
        call.close();
        return false;
    }
}
