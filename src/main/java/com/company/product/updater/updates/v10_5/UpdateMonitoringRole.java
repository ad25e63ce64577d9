package com.company.product.updater.updates.v10_5;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * Administrator roles and the role with ID 6 get full access to monitoring, the "View only" role gets view only
 * access, all other roles get no access.
 */
public class UpdateMonitoringRole extends AbstractCustomTaskChange {
    @Override
    public void execute(final Database database) throws CustomChangeException {
        try {
            final Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // The first matching branch wins, so role 6 gets full access whatever its name.
            // View-only access needs both ID 2 and the exact name 'View only'; every other role
            // gets no access. Each role gets one entry appended after ';'.
            String sSql = "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID = 6" +
                    " then concat(PERMISSIONS, ';', 'PERMISSION_MONITORING__FULL_ACCESS')" +
                    " when ID = 2 AND NAME = 'View only' then concat(PERMISSIONS, ';', 'PERMISSION_MONITORING__VIEW_ONLY')" +
                    " else concat(PERMISSIONS, ';', 'PERMISSION_MONITORING__NO_ACCESS')" +
                    " end";

            executeStatement(conn, sSql);
        }
        catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
