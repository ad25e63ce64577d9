/*
 * Copies the stored 'system.job.skip.swap' setting onto job options during a Liquibase custom
 * change. The setting's VALUE is read from SETTINGS and turned into 0 or 1. That number is then
 * written into skipSwapFilesPartitions of each JOBOPTIONS row referenced by a JOBS row whose TYPE
 * and HVTYPE fall in the listed sets. Any failure is rethrown as CustomChangeException.
 */
package com.company.product.updater.updates.v9_4;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.MessageFormat;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class MigrateSkipSwapSetting extends AbstractCustomTaskChange {

    /**
     * MessageFormat replaces {0} with the integer flag, so the statement becomes e.g. SET
     * skipSwapFilesPartitions = 1; JOBOPTIONS rows not linked from a matching job keep their
     * value.
     */
    public static final String UPDATE_SKIP_SWAP_SQL =
            "UPDATE JOBOPTIONS SET skipSwapFilesPartitions = {0}"
                    + " WHERE JOBOPTIONS.ID IN"
                    + " ( "
                    + "SELECT J1.ID "
                    + "FROM JOBS AS J0 JOIN JOBOPTIONS J1 ON J0.JOBOPTIONSID = J1.ID "
                    + "WHERE J0.TYPE IN (0, 1) "
                    + "AND J0.HVTYPE IN (0, 1, 2, 5)"
                    + ")";

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            final String sql = "SELECT VALUE FROM SETTINGS WHERE NAME ='system.job.skip.swap'";
            // Stays null only when no SETTINGS row exists; a row whose VALUE is SQL NULL yields
            // false, since getBoolean returns false for null.
            Boolean skipSwap = null;
            try (CallableStatement callableStatement = conn.prepareCall(sql)) {
                boolean hasResult = callableStatement.execute();

                if (hasResult && callableStatement.getResultSet() != null) {
                    try (ResultSet rs = callableStatement.getResultSet()) {
                        if (rs.next()) {
                            skipSwap = rs.getBoolean(1);
                        }
                    }
                }
            }

            int enabledSkipSwap = 0;
            // A missing setting counts as enabled: no row gives 1, true gives 1, and only a stored
            // false gives 0.
            if (skipSwap == null || Boolean.TRUE.equals(skipSwap)) {
                enabledSkipSwap = 1;
            }

            try (Statement stmt = conn.createStatement()) {
                stmt.executeUpdate(
                        MessageFormat.format(UPDATE_SKIP_SWAP_SQL, enabledSkipSwap)
                );
            }

        } catch (final Exception e) {
            throw new CustomChangeException("Error while migrating skip swap settings", e);
        }
    }
}
