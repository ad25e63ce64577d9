/*
 * Appends a change-language permission to the semicolon-separated PERMISSIONS of every ROLES row
 * in one update. Rows marked ISADMINISTRATOR or with ID 6 get the full-access token, and all
 * others get the no-access token.
 */
package com.company.product.updater.updates.v11_0;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateChangeLanguageRole extends AbstractCustomTaskChange {

    @Override
    public void execute(final Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            //language=sql
            String sql = "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID = 6 " +
                    "then concat(PERMISSIONS, ';', 'PERMISSION_CHANGE_LANGUAGE__FULL_ACCESS') " +
                    "else concat(PERMISSIONS, ';', 'PERMISSION_CHANGE_LANGUAGE__NO_ACCESS') end";
            // With no WHERE clause, a non-matching row holding 'X' becomes
            // 'X;PERMISSION_CHANGE_LANGUAGE__NO_ACCESS'.
            executeStatement(conn, sql);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
