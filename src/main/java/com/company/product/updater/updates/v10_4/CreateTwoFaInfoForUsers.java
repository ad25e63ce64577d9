/*
 * Gives each user a new two-factor record: for every users row it inserts a disabled usertwofainfo
 * row, reads that row's generated key and stores it in users.twofainfoid. On H2 the undo log is
 * switched off before the work and switched back on afterwards, and the re-enable only runs when
 * createTwoFaInfo returns without throwing.
 */
package com.company.product.updater.updates.v10_4;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class CreateTwoFaInfoForUsers extends AbstractCustomTaskChange {
    @Override
    public void execute(final Database database) throws CustomChangeException {
        try {
            final Connection connection = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            boolean h2Database = isH2Database(database);
            if (h2Database) {
                setH2UndoLogEnabled(connection, false);
            }

            createTwoFaInfo(connection);

            if (h2Database) {
                setH2UndoLogEnabled(connection, true);
            }
        }
        catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    private void createTwoFaInfo(Connection connection) throws SQLException {
        log("creating TwoFaInfo for each User.");

        CallableStatement call = connection.prepareCall("select id from users");
        boolean hasResult = call.execute();
        int count = 0;
        if (hasResult && call.getResultSet() != null) {
            ResultSet rs = call.getResultSet();
            while(rs.next()) {
                long id = rs.getLong(1);

                // -1 marks that the insert returned no generated key; such a user is then not
                // linked and not counted.
                long twoFaInfoId = -1;
                // RETURN_GENERATED_KEYS is required so that getGeneratedKeys yields the ID of the
                // new usertwofainfo row.
                try(PreparedStatement call1 = connection.prepareStatement("insert into usertwofainfo (enabled) values(false)", Statement.RETURN_GENERATED_KEYS)) {
                    call1.execute();
                    ResultSet rs1 = call1.getGeneratedKeys();
                    if (rs1.next()) {
                        twoFaInfoId = rs1.getLong(1);
                    }
                }

                if (twoFaInfoId == -1) {
                    log("creating TwoFaInfo for each User.");
                } else {
                    executeStatement(connection, MessageFormat.format("update users set twofainfoid={0} where id={1}", wrapValue(twoFaInfoId), wrapValue(id)));
                    count++;
                }
            }
        }

        // count only includes users whose twofainfoid was set, so it can be lower than the number
        // of users read.
        log("created TwoFaInfo for " + count +" Users.");

        call.close();
    }
}
