/*
 * Gives each Jobs row whose UUID is null a fresh random UUID: one query collects the IDs, then a
 * separate UPDATE per ID runs through the inherited executeStatement while the result set is still
 * being read, and each assignment is logged.
 */
package com.company.product.updater.updates.v10_3;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.UUID;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateJobUUID extends AbstractCustomTaskChange {
    @Override
    public void execute(final Database database) throws CustomChangeException {
        try {
            final Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // all jobs that have no UUID yet
            final CallableStatement select = conn.prepareCall("select ID from Jobs as j WHERE j.UUID IS NULL");
            final boolean hasResult = select.execute();
            final ResultSet rs = select.getResultSet();

            // execute returns false when the first result is not a result set, so both checks
            // guard the loop; when no job lacks a UUID the loop simply runs zero times.
            if (hasResult && rs != null) {
                while (rs.next()) {
                    long jobId = rs.getLong(1);
                    String uuid = UUID.randomUUID().toString();
                    executeStatement(conn, MessageFormat.format("update Jobs set UUID={0} where ID={1}", wrapValue(uuid), wrapValue(jobId)));
                    log("[UpdateJobMetadata] UUID was created for job ID: " + jobId);
                }
            }
            select.close();
        }
        catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }
}
