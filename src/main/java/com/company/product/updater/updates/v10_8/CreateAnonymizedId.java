/*
 * Creates a random UUID and inserts it into SETTINGS under the name system.product.anonymized.id.
 * The insert counts as successful only when the driver returns a generated key, and on success the
 * id is printed to standard output. The class implements CustomTaskChange directly, so the other
 * interface methods are empty or return null.
 */
package com.company.product.updater.updates.v10_8;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class CreateAnonymizedId implements CustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            String insertSql = "insert into SETTINGS (NAME, VALUE) values(?, ?)";

            // A new UUID is made on every run. Nothing here reads or reuses an existing value.
            UUID anonymizedId = UUID.randomUUID();
            boolean created = false;
            try (PreparedStatement statement = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS))
            {
                statement.setString(1, "system.product.anonymized.id");
                statement.setString(2, String.valueOf(anonymizedId));

                statement.executeUpdate();
                // created becomes true only if the generated-keys result set has at least one row.
                // An insert that reports no key is treated as a failure.
                ResultSet rs = statement.getGeneratedKeys();
                if (rs.next())
                    created = true;
            }

            // This exception is thrown inside the outer try, so the catch below wraps it in a
            // second CustomChangeException.
            if(!created)
                throw new CustomChangeException("cannot create an anonymized id");
            else
                System.out.println("CreateAnonymizedId: created an anonymized id: " + anonymizedId);
        } catch (Exception ex) {
            throw new CustomChangeException(ex);
        }
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

    /**
     * Needs no setup or file access, because execute takes everything from the Database argument.
     */
    @Override
    public void setUp() throws SetupException {
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
    }

    @Override
    public ValidationErrors validate(Database database) {
        return null;
    }
}
