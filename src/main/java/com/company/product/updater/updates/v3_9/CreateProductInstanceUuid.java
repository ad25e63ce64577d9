/*
 * Liquibase custom change that stores a freshly generated random UUID in SETTINGS under the name
 * system.product.instance.uuid. The insert asks the driver for generated keys and treats an empty
 * key result as failure. Any error ends up as a CustomChangeException. The other CustomTaskChange
 * methods either return null or do nothing.
 */
package com.company.product.updater.updates.v3_9;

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

public class CreateProductInstanceUuid implements CustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            // A new random UUID is drawn on each run, so every execution stores a different value.
            UUID uuid = UUID.randomUUID();

            String query = "INSERT INTO SETTINGS (NAME, VALUE) VALUES(?, ?)";

            boolean created = false;
            // RETURN_GENERATED_KEYS is needed so that getGeneratedKeys below can report the
            // inserted row.
            try (PreparedStatement statement = conn.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
                statement.setString(1, "system.product.instance.uuid");
                statement.setString(2, uuid.toString());

                statement.executeUpdate();

                ResultSet rs = statement.getGeneratedKeys();
                // Success means at least one generated key came back; the key value itself is
                // never read.
                if (rs.next()) {
                    created = true;
                }
            }
            if (!created) {
                // This exception is caught by the catch below and wrapped in a second
                // CustomChangeException.
                throw new CustomChangeException("cannot create a product UUID");
            }
            System.out.println("CreateProductInstanceUuid: created a product UUID: " + uuid);
        } catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public void setUp() throws SetupException {
        // not implemented
    }

    @Override
    public void setFileOpener(ResourceAccessor resourceAccessor) {
        // not implemented
    }

    @Override
    public ValidationErrors validate(Database database) {
        return null;
    }
}
