/*
 * Supplies AbstractProductUpdater with this product's values: the master tenant id "0", one
 * Hibernate config path, the changelog paths, and the SQL used against the SETTINGS table. The
 * in-use and compatibility checks return true at once for multitenant or embedded setups and query
 * the database only for an external, single-tenant one. Cleanup of embedded databases goes to
 * DatabaseCleanupManager. Before migrating, a PostgreSQL dialect setting may be rewritten.
 */
package com.company.product.updater;

import com.company.product.PlatformConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;

import java.io.File;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class ProductUpdater extends AbstractProductUpdater {
    /**
     * Instance initializers run after the super constructor call, so this reads the inherited
     * databaseManagementService only after that constructor has returned; this::log adapts the
     * updater's logging to SimpleLogger.
     */
    private final DatabaseCleanupManager databaseCleanupManager =
        new DatabaseCleanupManager(databaseManagementService, this::log);

    public ProductUpdater() {
        super(new DatabaseManagementService(new UserdataSettingsServiceImpl()));
    }

    @Override
    public void checkAndUpdate() {
        // mkdir creates only the last directory and its result is ignored, so an existing or
        // uncreatable directory does not stop the update.
        new File("userdata/temp").mkdir();
        super.checkAndUpdate();
    }

    protected boolean isMasterTenant(String tid) {
        return MultitenancyInfoService.isMasterTenant(tid);
    }

    protected UpdaterInitialInfo getInitialInfo() {
        // Master tenant "0", then the query that detects an existing schema by its EVENTS table in
        // either case.
        return new UpdaterInitialInfo(
            VersionService.getProductVersion(),
            MultitenancyInfoService.isMultitenancyModeEnabled(),
            "0",
            "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
            "config/updater.hibernate.cfg.xml",
            "database-migration/db-initial-3.0.0.xml",
            "database-migration/db-changelog-master.xml"
        );
    }

    protected void setProductUpdated(boolean updated, String previousVersion) {
        VersionService.setProductUpdated(updated, previousVersion);
    }

    protected boolean isDatabaseConnectionValid() throws DatabaseManagementServiceException {
        return databaseManagementService.checkDatabaseConnection(
            createForMasterTenant(),
            "config/updater.hibernate.cfg.xml",
            60
        );
    }

    protected boolean checkDatabaseBeingUsed() throws DatabaseManagementServiceException {
        boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        DatabaseConfiguration dc = createForMasterTenant();

        // Reports the database as in use without any query when multitenancy is on or the database
        // is embedded.
        if (multitenancyModeEnabled || dc.isEmbedded()) {
            return true;
        }

        // The first query returns the current epoch seconds next to the stored alive value; both
        // go to the service together with DB_ALIVE_IN_SECONDS.
        return databaseManagementService.checkDatabaseBeingUsed(
            dc,
            "config/updater.hibernate.cfg.xml",
            "select cast(extract(epoch from now()) as int), VALUE from SETTINGS " +
            "where NAME = 'system.product.alive'",
            "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
            PlatformConstants.DB_ALIVE_IN_SECONDS
        );
    }

    protected boolean checkCompatibleDatabase() throws DatabaseManagementServiceException {
        boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        ProductVersion version = VersionService.getProductVersion();
        DatabaseConfiguration dc = createForMasterTenant();

        // Same short-circuit as checkDatabaseBeingUsed; the version, encryption-key and marker
        // checks run only for an external single-tenant database.
        if (multitenancyModeEnabled || dc.isEmbedded()) {
            return true;
        }

        return databaseManagementService.checkCompatibleDatabase(
            dc,
            "config/updater.hibernate.cfg.xml",
            version.getVersion(),
            multitenancyModeEnabled,
            "select VALUE from SETTINGS where NAME = 'system.product.version'",
            "select VALUE from SETTINGS where NAME = 'system.mt'",
            "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
            databaseManagementService.getDatabaseEncryptionKey(),
            "select VALUE from SETTINGS where NAME = 'system.encryption.test'"
        );
    }

    protected void saveProductConfiguration() throws DatabaseManagementServiceException {
        boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        ProductVersion version = VersionService.getProductVersion();
        DatabaseConfiguration dc = createForMasterTenant();
        String dialect = dc.getDialect();

        // The dialect and version are read first, but in multitenant mode nothing is saved.
        if (multitenancyModeEnabled) {
            return;
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("system.product.version", version.getVersion());
        // Reached only when multitenancy is off, so "system.mt" is always stored as "false".
        properties.put("system.mt", String.valueOf(multitenancyModeEnabled));

        // In the template, {0} takes the setting name and {1} its value, for each entry in the
        // map.
        databaseManagementService.saveProductConfiguration(
            dc,
            "config/updater.hibernate.cfg.xml",
            "update SETTINGS set VALUE = {1} where NAME = {0}",
            properties
        );

        // A null dialect would throw NullPointerException from the switch; any other dialect fails
        // only after the settings above are already saved.
        switch (dialect) {
            case "org.hibernate.dialect.H2Dialect":
                break;

            case "org.hibernate.dialect.PostgreSQL82Dialect":
                // Stamps "system.product.alive" with the current epoch seconds; auto-commit makes
                // the update persist without an explicit commit.
                databaseManagementService.runCustomUpdate(dc, null, "config/updater.hibernate.cfg.xml", connection -> {
                    connection.setAutoCommit(true);

                    try (Statement stmt = connection.createStatement()) {
                        stmt.executeUpdate(
                            "update Settings set VALUE = cast(extract(epoch from now()) as int) " +
                            "where NAME = 'system.product.alive'"
                        );
                    }
                });
                break;

            default:
                // Reached for every dialect except the two exact class names above.
                throw new DatabaseManagementServiceException("Unsupported hibernate dialect!");
        }
    }

    protected void cleanupDatabase(String tid) throws DatabaseManagementServiceException {
        databaseCleanupManager.run(tid);
    }

    private DatabaseConfiguration createForMasterTenant() throws DatabaseManagementServiceException {
        // "0" matches the master tenant id given in getInitialInfo.
        return databaseManagementService.getConfigurationFor("0", true);
    }

    protected void updateDatabaseConfigurationIfNeeded() {
        correctDatabaseDialect();
    }

    /**
     * Patches incorrect PostgreSQL dialect in the database in case it's used.
     * All tenants use the same "database.dialect" setting defined on master.
     */
    private void correctDatabaseDialect() {
        // Runs before the dialect is read, as the settings service needs it first.
        UserdataSettingsServiceImpl.setup();
        String dbDialect = databaseManagementService.getDatabaseDialect();
        String oldText = "org.hibernate.dialect.PostgreSQLDialect";
        String newText = "org.hibernate.dialect.PostgreSQL82Dialect";

        // The newText check is needed because "postgresql82dialect" does not contain
        // "postgresqldialect"; without it, "org.hibernate.dialect.PostgreSQLDialect" matches
        // oldText and is rewritten, while a value that already has the 82 name returns here.
        if ((dbDialect == null) || dbDialect.isEmpty() ||
                dbDialect.toLowerCase().contains(newText.toLowerCase()) ||
                !dbDialect.toLowerCase().contains(oldText.toLowerCase())) {
            return;
        }

        try {
            dbDialect = dbDialect.replace(oldText, newText);
            databaseManagementService.overwriteDatabaseDialect(dbDialect);
            logl7("database.dialect setting was patched with \"" + newText + "\". This is used for all tenants.",
                new Object[0]);
        } catch(Exception e) {
            // A failed overwrite is only printed, so the update carries on with the old setting.
            e.printStackTrace();
        }
    }

    /**
     * Static pass-through to the flag set by the cleanup manager.
     */
    public static boolean isCleanupDatabaseFailed() {
        return DatabaseCleanupManager.isCleanupDatabaseFailed();
    }
}
