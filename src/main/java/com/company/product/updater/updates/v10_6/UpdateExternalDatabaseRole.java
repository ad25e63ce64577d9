/*
 * Appends, in one UPDATE over all ROLES rows, a ';'-separated external database permission token
 * to PERMISSIONS, picking the token per row with a CASE expression, and runs it via the inherited
 * executeStatement on the underlying JDBC connection.
 */
package com.company.product.updater.updates.v10_6;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * Administrator roles and the role with ID 6 get full access to the external database settings,
 * all other roles get no access.
 */
public class UpdateExternalDatabaseRole extends AbstractCustomTaskChange {
    @Override
    public void execute(final Database database) throws CustomChangeException {
        try {
            final Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // With the ELSE branch every row receives exactly one of the two tokens; either
            // ISADMINISTRATOR being TRUE or ID being 6 is enough for full access.
            String sSql =
                    "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID = 6" +
                    " then concat(PERMISSIONS, ';', 'PERMISSION_CONF_GENERAL_EXTERNAL_DATABASE__FULL_ACCESS')" +
                    " else concat(PERMISSIONS, ';', 'PERMISSION_CONF_GENERAL_EXTERNAL_DATABASE__NO_ACCESS')" +
                    " end";

            executeStatement(conn, sSql);
        }
        catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
