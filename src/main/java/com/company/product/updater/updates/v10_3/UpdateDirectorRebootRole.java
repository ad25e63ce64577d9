/*
 * Rewrites PERMISSIONS of every ROLES row in a single UPDATE, appending a ';'-separated Director
 * reboot token chosen per row by a CASE expression, and runs it through the inherited
 * executeStatement on the JDBC connection under the Liquibase database.
 */
package com.company.product.updater.updates.v10_3;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * Adds the permission to reboot the Director service to the roles:
 * 1. Administrator roles get full access.
 * 2. Roles with tenant type 2 get no access.
 */
public class UpdateDirectorRebootRole extends AbstractCustomTaskChange {
    @Override
    public void execute(final Database database) throws CustomChangeException {
        try {
            final Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // WHEN branches are tried in order, so an administrator role whose TENANTTYPE is 2
            // still gets full access; rows matching neither branch are set to their own
            // PERMISSIONS and stay unchanged.
            String sSql = "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE " +
                             " then concat(PERMISSIONS, ';', 'PERMISSION_CONF_GENERAL_OTHER_SETTINGS_DIRECTOR_SERVICE_REBOOT__FULL_ACCESS')" +
                             " when TENANTTYPE = 2 then concat(PERMISSIONS, ';', 'PERMISSION_CONF_GENERAL_OTHER_SETTINGS_DIRECTOR_SERVICE_REBOOT__NO_ACCESS') " +
                             " else PERMISSIONS end";

            executeStatement(conn, sSql);
        }
        catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
