/*
 * Adds three monitoring permissions (metric, alert, report) to every ROLES row in a single update,
 * choosing the access level per row. Administrators and ID 6 get full access, the row with ID 2
 * and NAME 'View only' gets view-only, and every other row gets no access. The tokens are appended
 * to the existing semicolon-separated PERMISSIONS.
 */
package com.company.product.updater.updates.v11_0;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateMonitoringRolesAccordingToSubMenu extends AbstractCustomTaskChange {

    @Override
    public void execute (final Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            //language=sql
            String sql = "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID = 6 " +
                            "then concat(PERMISSIONS, ';', 'PERMISSION_MONITORING_METRIC__FULL_ACCESS;" +
                            "PERMISSION_MONITORING_ALERT__FULL_ACCESS;" +
                            "PERMISSION_MONITORING_REPORT__FULL_ACCESS') " +
                        "when ID = 2 AND NAME = 'View only' " +
                            "then concat(PERMISSIONS, ';', 'PERMISSION_MONITORING_METRIC__VIEW_ONLY;" +
                            "PERMISSION_MONITORING_ALERT__VIEW_ONLY;" +
                            "PERMISSION_MONITORING_REPORT__VIEW_ONLY') " +
                        "else concat(PERMISSIONS, ';', 'PERMISSION_MONITORING_METRIC__NO_ACCESS;" +
                            "PERMISSION_MONITORING_ALERT__NO_ACCESS;" +
                            "PERMISSION_MONITORING_REPORT__NO_ACCESS') end";
            // CASE branches are tried in order, so a row matching both the administrator test and
            // the ID 2 test gets full access. A row with PERMISSIONS 'X' that matches neither ends
            // as
            // 'X;PERMISSION_MONITORING_METRIC__NO_ACCESS;PERMISSION_MONITORING_ALERT__NO_ACCESS;PERMISSION_MONITORING_REPORT__NO_ACCESS'.
            CallableStatement updateCall = conn.prepareCall(sql);
            updateCall.executeUpdate();
            updateCall.close();
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
