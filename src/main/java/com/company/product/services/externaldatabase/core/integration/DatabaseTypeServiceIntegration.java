/*
 * Defines the operations each database type provides for external database handling. These are
 * connection checks that answer yes or no, database creation and cleanup, dump export and import,
 * saving settings, and starting a switch or migration whose state can be polled. Callers look up
 * one implementation per database type. switchSessionFactory points the application's Hibernate
 * wiring at that type's session factory.
 */
package com.company.product.services.externaldatabase.core.integration;

import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

public interface DatabaseTypeServiceIntegration {

    String getDefaultDatabaseUrl(String host);

    /**
     * The check methods take an already open JDBC connection and answer with a boolean; SQL errors
     * surface as SQLException.
     */
    boolean checkSupportedVersion(Connection connection) throws SQLException;

    boolean canCreateDatabase(Connection connection, String username) throws SQLException;

    boolean checkUserPermissions(Connection connection, String username) throws SQLException;

    boolean checkExistingDatabaseName(Connection connection, String databaseName) throws SQLException;

    void updateProductAlive(Connection connection) throws SQLException;

    void createNewDatabase(Connection connection, String databaseName) throws SQLException;

    void cleanupDatabase(Connection connection) throws SQLException;

    void exportDatabaseToDumpFolder(Connection connection, String folderPath) throws SQLException, IOException;

    /**
     * Import works through a temporary database name that prepare, commit and cleanup all receive,
     * and commit also receives the final database name.
     */
    void prepareImportDatabase(Connection connection, String tempDatabaseName) throws SQLException;

    void importDatabaseFromDumpFolder(Connection connection, String dumpFolderName) throws SQLException;

    void commitImportDatabase(Connection connection, String databaseName, String tempDatabaseName) throws SQLException;

    void cleanupImportDatabase(Connection connection, String tempDatabaseName) throws SQLException;

    void saveDatabaseSettings(String databaseUrl, String databaseName, String username, String password) throws ExternalDatabaseServiceException;

    SwitchDatabaseState getSwitchDatabaseState();

    void switchDatabase(SwitchDatabaseRequest ddr) throws ExternalDatabaseServiceException;

    void migrateDatabase(MigrateDatabaseRequest mdr) throws ExternalDatabaseServiceException;

    void switchSessionFactory();
}
