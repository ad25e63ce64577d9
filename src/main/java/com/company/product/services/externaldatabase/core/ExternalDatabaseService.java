/*
 * Manages the application's link to an external PostgreSQL database. It validates candidate
 * connection settings, reads the current settings back from the master tenant's JDBC URL, and
 * applies them by migrating, switching or just saving; it also exports, imports, creates and
 * checks tenant databases. Type-specific work goes to a DatabaseTypeServiceIntegration looked up
 * by database type, while DatabaseManagementService supplies configurations and runs the generic
 * emptiness, compatibility and in-use checks with SQL passed in from here. Checks first connect to
 * the server's default database, because the target may not exist yet, and then reconnect to the
 * named database for content checks. Import stages data in a temporary database whose name is
 * fixed once per class load.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.PlatformConstants;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.core.annotations.N;
import com.company.product.services.externaldatabase.core.call.ApplyDatabaseSettingsRequest;
import com.company.product.services.externaldatabase.core.call.ApplyDatabaseSettingsResponse;
import com.company.product.services.externaldatabase.core.call.CheckTargetDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.CheckTargetDatabaseResponse;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.TestConnectionRequest;
import com.company.product.services.externaldatabase.core.call.TestConnectionResponse;
import com.company.product.services.externaldatabase.core.dto.DatabaseSettings;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.externaldatabase.core.operation.SwitchDatabaseOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.keys.I18nKey;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.DatabaseManagementServiceException;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;
import com.company.product.utils.Utils;
import com.ibm.icu.text.MessageFormat;

import jakarta.annotation.PreDestroy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ExternalDatabaseService {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Only its statistics and second-level cache are touched here, after an import has replaced
     * the data beneath Hibernate.
     */
    @Autowired
    @Qualifier("sessionFactory")
    protected SessionFactory sessionFactory;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Started by initialize and shut down by destroyMe; connection validity is read from the
     * watchdog class's static state, not from this instance.
     */
    @Autowired
    protected ExternalDatabaseWatchdog externalDatabaseWatchdog;

    @Autowired
    protected DatabaseManagementService databaseManagementService;

    /**
     * Used only to report the progress state of a database switch.
     */
    @Autowired
    private SwitchDatabaseOperation switchDatabaseOperation;

    /**
     * The instance is used for listing tenants during migration; mode and master-tenant checks go
     * through static methods instead.
     */
    @Autowired
    protected MultitenancyInfoService multitenancyInfoService;

    /**
     * Built once per class load, so every importDatabase call in this JVM reuses the same name for
     * prepare, import, commit and cleanup. Replacing the UUID's hyphens leaves only letters,
     * digits and underscores after the prefix.
     */
    private static final String DATABASE_TEMP_NAME = "product_db_temp_" + UUID.randomUUID().toString().replace("-", "_");

    private static final Pattern DATABASE_JDBC_URL_PATTERN = Pattern.compile("jdbc:(.+?)://(.+?):(\\d+?)/(.+?)\\?(.+?)$");

    void initialize() {
        // Starts the watchdog whose static state isDatabaseConnectionValid reports.
        externalDatabaseWatchdog.start();
    }

    public boolean isDatabaseConnectionValid() {
        // Reads the watchdog's static state rather than going through the injected instance.
        return ExternalDatabaseWatchdog.isDatabaseConnectionValid();
    }

    @PreDestroy
    public void	destroyMe() {
        // Called by the container on bean destruction. It passes the watchdog itself, no second
        // value, and an i18n key as the stop reason.
        externalDatabaseWatchdog.shutdown(externalDatabaseWatchdog, null, Lang.toKey("services.maintenance.stop.reason"));
    }

    @RunAsMasterTenant
    public boolean isExternalDatabaseUsed() {
        // Looks at the database path of the master tenant ("0"); any path that is not the embedded
        // database counts as external.
        return !DatabaseConfiguration.isEmbedded("0", true, databaseManagementService.getDatabasePath());
    }

    @RunAsMasterTenant
    public SwitchDatabaseState getSwitchDatabaseState() {
        return switchDatabaseOperation.getSwitchDatabaseState();
    }

    @RunAsMasterTenant
    public TestConnectionResponse testConnection(TestConnectionRequest request) throws ExternalDatabaseServiceException {
        // The integration is chosen by the requested type, but buildDatabaseUrl below accepts only
        // POSTGRESQL and throws a RuntimeException for any other type.
        DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
        String url = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());
        String serverUrl = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), null);
        // The server-level URL is used for the first connection, so version, existence and
        // permission checks work even when the named database does not exist yet.
        String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(serverUrl);

        // Stays empty: every success response below carries this same value.
        String productVersion = "";
        String username = request.getUsername();
        DatabaseSettings settings = getCurrentDatabaseSettings();
        // check whether settings in the UI are default or not
        boolean noChanged = settings.getType().equals(request.getType()) && settings.getDatabaseName().equals(request.getDatabaseName())
                && settings.getHost().equals(request.getHost()) && Objects.equals(settings.getPort(), request.getPort())
                && settings.getUsername().equals(username) && settings.getPassword().equals(request.getPassword());

        // True when type, name, host and port match the current settings but the username or
        // password differs. It cannot be true together with noChanged, and it selects the
        // credential-specific error in the catch block below.
        boolean isOnlyCredentialChanged = settings.getType().equals(request.getType()) && settings.getDatabaseName().equals(request.getDatabaseName())
                && settings.getHost().equals(request.getHost()) && Objects.equals(settings.getPort(), request.getPort())
                && (!settings.getUsername().equals(username) || !settings.getPassword().equals(request.getPassword()));

        Connection conn = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            // Opening this connection is itself the credential check. A rejected login surfaces as
            // SQLException and is mapped to a message in the catch block.
            conn = DriverManager.getConnection(defaultDatabaseUrl, username, request.getPassword());

            // For the current location, a successful login is all that is tested. Example: same
            // host, port and name with a new password succeeds here, while a wrong new password
            // ends in "password.change.failed".
            if (noChanged || isOnlyCredentialChanged) {
                return TestConnectionResponse.succeed(productVersion);
            }

            // check supported database version
            boolean isSupportedVersion = integration.checkSupportedVersion(conn);
            if (!isSupportedVersion) {
                return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.wrong.version"));
            }

            // check whether database name is existing or not
            boolean isExistingDb = integration.checkExistingDatabaseName(conn, request.getDatabaseName());
            if (!isExistingDb) {
                // A missing database is acceptable only if this user may create it later; nothing
                // is created during the test.
                boolean canCreateDatabase = integration.canCreateDatabase(conn, username);
                if (!canCreateDatabase) {
                    return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.no.permissions"));
                }

                return TestConnectionResponse.succeed(productVersion);
            }

            // The server connection must be closed before conn is reassigned, because the finally
            // block closes only the connection conn holds last.
            conn.close();
            // Content checks need a connection to the named database itself, not to the server's
            // default database.
            conn = DriverManager.getConnection(url, username, request.getPassword());
            // check whether database is empty or not
            boolean isEmptyDb = databaseManagementService.checkDatabaseEmpty(conn, "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'");
            // A database with no EVENTS table, in either letter case, counts as empty.
            if (isEmptyDb) {
                return TestConnectionResponse.succeed(productVersion);
            }

            // check the database is compatible with the server or not
            boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
            String version = VersionService.getProductVersion().getVersion();
            // The version and multitenancy setting are compared against the stored
            // system.product.version and system.mt values. The configured encryption key is
            // checked against the stored system.encryption.test value.
            CheckCompatibleDatabaseResponse checkCompatibleDatabaseResponse = databaseManagementService.checkCompatibleDatabase(conn, version, multitenancyModeEnabled,
                    "select VALUE from SETTINGS where NAME = 'system.product.version'", "select VALUE from SETTINGS where NAME = 'system.mt'",
                    "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
                    databaseManagementService.getDatabaseEncryptionKey(), "select VALUE from SETTINGS where NAME = 'system.encryption.test'");

            // destructuring CheckCompatibleDatabaseResponse
            if (!checkCompatibleDatabaseResponse.isCompatible()) {
                // The key mismatch is tested before the state, so a database with a wrong key
                // always gets the key message, whatever its version or tenancy mode.
                if (checkCompatibleDatabaseResponse.isInvalidKey()) {
                    return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.database.key.not.match"));
                }

                // NONE carries the database's own version into the message, together with the
                // company from the running product version.
                if (checkCompatibleDatabaseResponse.getState() == CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.NONE) {
                    return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.database.belongs.to.future.product",
                            checkCompatibleDatabaseResponse.getVersion(), VersionService.getProductVersion().getCompany()));
                }

                // SINGLE_TO_MULTI and MULTI_TO_SINGLE each get their own message; any other
                // incompatible state falls through to the generic message below.
                if (checkCompatibleDatabaseResponse.getState() == CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.SINGLE_TO_MULTI) {
                    return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.database.belongs.to.multi.tenant",
                            VersionService.getProductVersion().getCompany()));
                }

                if (checkCompatibleDatabaseResponse.getState() == CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.MULTI_TO_SINGLE) {
                    return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.database.belongs.to.single.tenant",
                            VersionService.getProductVersion().getCompany()));
                }

                return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.not.compatible.database"));
            }

            // check database being used or not
            boolean checkBeingUsedDb = databaseManagementService.checkDatabaseBeingUsed(conn,
                    "select cast(extract(epoch from now()) as int), VALUE from SETTINGS where NAME = 'system.product.alive'",
                    "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'", PlatformConstants.DB_ALIVE_IN_SECONDS);
            if (!checkBeingUsedDb) {
                return TestConnectionResponse.fail(Lang.get("services.externaldatabase.test.connection.being.used.failed"));
            }

            // Logged only on the path that ran every check; the early successes above return
            // without this log line.
            alerter.l7info("services.externaldatabase.test.connection.successfully", url);
        } catch (SQLException e) {
            alerter.error(e);
            // Credential-only changes always get the password-change message, even when the
            // SQLException has another cause.
            if (isOnlyCredentialChanged) {
                return TestConnectionResponse.fail(Lang.get("services.externaldatabase.password.change.failed"));
            }
            // Other login failures are checked for a rejected password before falling back to the
            // exception's generic description. Exceptions other than SQLException are not caught
            // and leave the method.
            if (isPostgresInvalidPassword(e)) {
                String errorMsg = Lang.get("services.externaldatabase.settings.invalid.password", username);
                return TestConnectionResponse.fail(Lang.get("services.externaldatabase.settings.psql.exception", errorMsg));
            }
            return TestConnectionResponse.fail(Utils.getDescription(e));
        } finally {
            // Each resource is closed in its own try, so a failing close is logged without
            // skipping the closes after it.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }

        return TestConnectionResponse.succeed(productVersion);
    }

    /**
     * PostgreSQL reports a rejected password with SQLSTATE 28P01, which is checked first. Without
     * it, the lower-cased message is searched for either phrase, so "FATAL: Password
     * authentication failed" also counts; a null exception or null message gives false.
     */
    private boolean isPostgresInvalidPassword(SQLException e) {
        if (e == null) {
            return false;
        }
        String sqlState = e.getSQLState();
        if ("28P01".equals(sqlState)) {
            return true;
        }
        String msg = e.getMessage();
        if (msg == null) {
            return false;
        }
        msg = msg.toLowerCase();
        return msg.contains("password authentication failed") || msg.contains("invalid password");
    }

    @RunAsMasterTenant
    public CheckTargetDatabaseResponse checkTargetDatabase(CheckTargetDatabaseRequest request) throws ExternalDatabaseServiceException {
        DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
        String url = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(),
                request.getDatabaseName());
        String serverUrl = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), null);
        String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(serverUrl);

        Connection conn = null;
        Statement statement = null;
        DatabaseSettings settings = getCurrentDatabaseSettings();
        // Unlike testConnection, this flag ignores credentials: any request for the current type,
        // name, host and port takes the shortcut below.
        boolean isOnlyCredentialChanged = settings.getType().equals(request.getType()) && settings.getDatabaseName().equals(request.getDatabaseName())
                && settings.getHost().equals(request.getHost()) && Objects.equals(settings.getPort(), request.getPort());

        // No connection is opened on this path, so the response marks the target as existing and
        // compatible and only flags a credential update.
        if (isOnlyCredentialChanged) {
            return new CheckTargetDatabaseResponse().setExisting(true).setUpdateCredentials(true).setCompatible(true);
        }

        try {
            // check existing database
            conn = DriverManager.getConnection(defaultDatabaseUrl, request.getUsername(), request.getPassword());
            boolean isExistingDb = integration.checkExistingDatabaseName(conn, request.getDatabaseName());
            // Closed before the early return and before reassignment. The finally block may close
            // it again, which JDBC defines as a no-op on a closed connection.
            conn.close();
            if (!isExistingDb) {
                // A database that does not exist yet is reported as empty and compatible, since it
                // will be created fresh.
                return new CheckTargetDatabaseResponse().setExisting(false).setEmpty(true).setCompatible(true);
            }

            conn = DriverManager.getConnection(url, request.getUsername(), request.getPassword());
            boolean isEmptyDb = databaseManagementService.checkDatabaseEmpty(conn, "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'");
            if (isEmptyDb) {
                return new CheckTargetDatabaseResponse().setExisting(true).setEmpty(true).setCompatible(true);
            }

            // check the compatible database
            boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
            String version = VersionService.getProductVersion().getVersion();
            CheckCompatibleDatabaseResponse checkCompatibleDatabaseResponse = databaseManagementService.checkCompatibleDatabase(conn, version, multitenancyModeEnabled,
                    "select VALUE from SETTINGS where NAME = 'system.product.version'", "select VALUE from SETTINGS where NAME = 'system.mt'",
                    "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'",
                    databaseManagementService.getDatabaseEncryptionKey(), "select VALUE from SETTINGS where NAME = 'system.encryption.test'");

            // Unlike testConnection, the reason for incompatibility is dropped; only the flag is
            // reported.
            if (!checkCompatibleDatabaseResponse.isCompatible()) {
                return new CheckTargetDatabaseResponse().setExisting(true).setEmpty(false).setCompatible(false);
            }
            return new CheckTargetDatabaseResponse().setExisting(true).setEmpty(false).setCompatible(true);
        } catch (Throwable t) {
            // Every failure, including SQL errors from login, is wrapped, so callers never see a
            // partial response.
            throw new ExternalDatabaseServiceException(t);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    @RunAsMasterTenant
    public DatabaseSettings getCurrentDatabaseSettings() throws ExternalDatabaseServiceException {
        try {
            // Always reads the master tenant's configuration ("0"), whichever tenant is current.
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);
            if (dc.isEmbedded()) {
                // For the embedded database only the type is set; name, host, port and credentials
                // stay unset.
                return new DatabaseSettings().setType(CommonConstants.DATABASE_TYPE.INTERNAL);
            }

            Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(dc.getUrl());
            if (!m.find()) {
                // This exception is caught by the catch below and wrapped again, so callers
                // receive it as the cause of an outer ExternalDatabaseServiceException.
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.get.current.database.settings.failed"));
            }

            String host = m.group(2);
            String port = m.group(3);
            String databaseName = m.group(4);
            return new DatabaseSettings().setType(CommonConstants.DATABASE_TYPE.POSTGRESQL).setDatabaseName(databaseName)
                    .setHost(host).setPort(Integer.valueOf(port)).setUsername(dc.getUser()).setPassword(dc.getPassword());
        } catch (Throwable t) {
            throw new ExternalDatabaseServiceException(t);
        }
    }

    @RunAsMasterTenant
    public ApplyDatabaseSettingsResponse applyDatabaseSettings(ApplyDatabaseSettingsRequest request) throws ExternalDatabaseServiceException {
        try {
            DatabaseSettings settings = getCurrentDatabaseSettings();

            // The source integration follows the current database type, which is INTERNAL when the
            // embedded database is in use, while the target follows the requested type.
            DatabaseTypeServiceIntegration sourceIntegration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());
            DatabaseTypeServiceIntegration targetIntegration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
            String url = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());
            String serverUrl = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), null);
            String defaultDatabaseUrl = targetIntegration.getDefaultDatabaseUrl(serverUrl);

            // Opening a server-level connection first rejects bad credentials before any action
            // runs. The same connection is handed to migrateDatabase to create databases.
            try (Connection conn = DriverManager.getConnection(defaultDatabaseUrl, request.getUsername(), request.getPassword())) {
                // A request that is neither MIGRATE nor SWITCH only stores the new URL and
                // credentials.
                if (ApplyDatabaseSettingsRequest.ACTION.MIGRATE.equals(request.getAction())) {
                    migrateDatabase(request, sourceIntegration, targetIntegration, url, conn);
                } else if (ApplyDatabaseSettingsRequest.ACTION.SWITCH.equals(request.getAction())) {
                    switchDatabase(request, sourceIntegration, url);
                } else {
                    saveDatabaseSettings(request, url);
                }
            } catch (Exception e) {
                alerter.error(e);
                return ApplyDatabaseSettingsResponse.fail(Utils.getDescription(e));
            }

            return ApplyDatabaseSettingsResponse.succeed();
        } catch (Throwable t) {
            throw new ExternalDatabaseServiceException(t);
        }
    }

    private void saveDatabaseSettings(ApplyDatabaseSettingsRequest request, String url) throws ExternalDatabaseServiceException {
        // The integration is looked up again by the requested type. Nothing is connected to,
        // checked or created; only the URL and credentials are handed over.
        DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
        integration.saveDatabaseSettings(url, "", request.getUsername(), request.getPassword());
    }

    private void switchDatabase(ApplyDatabaseSettingsRequest request,
                                DatabaseTypeServiceIntegration sourceIntegration, String url) throws SQLException, ExternalDatabaseServiceException {
        boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        String version = VersionService.getProductVersion().getVersion();
        // The target connection is used for the compatibility check and stays open until the
        // switch below returns.
        try (Connection targetConnection = DriverManager.getConnection(url, request.getUsername(), request.getPassword())) {
            CheckCompatibleDatabaseResponse checkCompatibleDatabaseResponse =
                    databaseManagementService.checkCompatibleDatabase(targetConnection, version, multitenancyModeEnabled,
                            "select VALUE from SETTINGS where NAME = 'system.product.version'", "select VALUE from SETTINGS where NAME = 'system.mt'",
                            "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'", databaseManagementService.getDatabaseEncryptionKey(),
                            "select VALUE from SETTINGS where NAME = 'system.encryption.test'");

            // An incompatible target leads to no switch and an exception here.
            if (checkCompatibleDatabaseResponse.isCompatible()) {
                // The switch itself is performed by the source integration, which receives the
                // target's full location, credentials and the caller's progress listener.
                SwitchDatabaseRequest switchRequest = new SwitchDatabaseRequest().setType(request.getType()).setHost(request.getHost())
                        .setPort(request.getPort()).setDatabaseName(request.getDatabaseName()).setUsername(request.getUsername())
                        .setPassword(request.getPassword()).setProgressListener(request.getProgressListener());
                sourceIntegration.switchDatabase(switchRequest);
            } else {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.test.not.compatible.database"));
            }
        }
    }

    private void migrateDatabase(ApplyDatabaseSettingsRequest request, DatabaseTypeServiceIntegration sourceIntegration,
                                 DatabaseTypeServiceIntegration targetIntegration, String url, Connection connection)
            throws SQLException, ExternalDatabaseServiceException {
        boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();

        // In multitenant mode every tenant gets its own target database, created on the
        // server-level connection if missing. Example: name "main" and tenant UUID "aaaa-bbbb"
        // give "main_aaaa_bbbb".
        if (multitenancyModeEnabled) {
            Set<String> tids = multitenancyInfoService.getTenants().keySet();
            for (String tid : tids) {
                Tenant tenant = multitenancyInfoService.getLocalTenant(tid);
                String tenantDatabaseName = request.getDatabaseName() + "_" + tenant.getUuid().replaceAll("-", "_");
                boolean isExistingDb = targetIntegration.checkExistingDatabaseName(connection, tenantDatabaseName);
                if (!isExistingDb) {
                    targetIntegration.createNewDatabase(connection, tenantDatabaseName);
                }
            }
        }

        // The main database is either created fresh or, when it already exists, cleaned through a
        // separate connection to it. This runs before the data copy starts.
        if (request.isCreateDatabase()) {
            targetIntegration.createNewDatabase(connection, request.getDatabaseName());
        } else {
            try (Connection targetConnection = DriverManager.getConnection(url, request.getUsername(), request.getPassword())) {
                targetIntegration.cleanupDatabase(targetConnection);
            }
        }

        MigrateDatabaseRequest migrateRequest = new MigrateDatabaseRequest().setType(request.getType()).setHost(request.getHost())
                .setPort(request.getPort()).setDatabaseName(request.getDatabaseName()).setUsername(request.getUsername())
                .setPassword(request.getPassword()).setProgressListener(request.getProgressListener());
        // Tenant and main databases are prepared above, so the source integration migrates into
        // databases that exist.
        sourceIntegration.migrateDatabase(migrateRequest);
    }

    @RunAsMasterTenant
    public void exportDatabase(String folderPath, String tid) throws ExternalDatabaseServiceException {
        try {
            DatabaseSettings settings = getCurrentDatabaseSettings();
            DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());
            // The URL is the given tenant's, but the credentials come from the master settings
            // read above.
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
            try (Connection conn = DriverManager.getConnection(dc.getUrl(), settings.getUsername(), settings.getPassword())) {
                integration.exportDatabaseToDumpFolder(conn, folderPath);
            }
        } catch (Exception e) {
            throw new ExternalDatabaseServiceException(e);
        }
    }

    @RunAsMasterTenant
    public void importDatabase(String folderPath, String tid) throws ExternalDatabaseServiceException {
        DatabaseSettings settings = getCurrentDatabaseSettings();

        DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());

        // The server URL is derived from the current database URL, so the import always targets
        // the same server as the running database.
        String dbUrl = databaseManagementService.getDatabaseUrl();
        String serverUrl = getServerUrl(dbUrl);
        String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(serverUrl);

        // configuration of the tenant database and of the default database on the same server
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tid, MultitenancyInfoService.isMasterTenant(tid));
        // Points at the server's default database while reusing the tenant's path, driver, dialect
        // and credentials. The prepare, commit and cleanup steps run through it because they act
        // on databases rather than inside one.
        DatabaseConfiguration serverDc = databaseManagementService.getConfigurationFor("0", true, defaultDatabaseUrl,
                dc.getDatabasePath(), dc.getDriverClass(), dc.getDialect(), dc.getUser(), dc.getPassword());

        // Starts as the master database's name and is replaced below for any other tenant.
        String databaseName = getDatabaseName(dbUrl);

        try {
            // For a non-master tenant the tenant database is made to exist and be empty first. The
            // name and URL are then switched to the tenant's, so the commit targets it.
            if (!MultitenancyInfoService.isMasterTenant(tid)) {
                try (Connection conn = DriverManager.getConnection(defaultDatabaseUrl, dc.getUser(), dc.getPassword())) {
                    String tenantDbName = dc.getDatabaseName();
                    String tenantUrl = buildDatabaseUrl(settings.getType(), dc.getServerName(), dc.getPort(), tenantDbName);
                    boolean isExistingDb = integration.checkExistingDatabaseName(conn, tenantDbName);
                    if (isExistingDb) {
                        try (Connection tenantDBConn = DriverManager.getConnection(tenantUrl, dc.getUser(), dc.getPassword())) {
                            integration.cleanupDatabase(tenantDBConn);
                        }
                    } else {
                        integration.createNewDatabase(conn, tenantDbName);
                    }
                }
                databaseName = getDatabaseName(dc.getUrl());
                dbUrl = dc.getUrl();
            }

            // Every step runs with auto-commit on, so each statement the integration issues takes
            // effect immediately instead of waiting in an open transaction.
            databaseManagementService.runCustomUpdate(serverDc, null, "config/updater.hibernate.cfg.xml", connection -> {
                connection.setAutoCommit(true);
                integration.prepareImportDatabase(connection, DATABASE_TEMP_NAME);
            });

            // Example: ".../main?useUnicode=true" becomes
            // ".../product_db_temp_<uuid>?useUnicode=true", so the dump is loaded into the
            // temporary database, not the live one.
            String tempDbUrl = replaceDatabaseInUrl(dbUrl, DATABASE_TEMP_NAME);
            DatabaseConfiguration tempDc = databaseManagementService.getConfigurationFor("0", true, tempDbUrl,
                    dc.getDatabasePath(), dc.getDriverClass(), dc.getDialect(), dc.getUser(), dc.getPassword());
            databaseManagementService.runCustomUpdate(tempDc, null, "config/updater.hibernate.cfg.xml", connection -> {
                connection.setAutoCommit(true);
                integration.importDatabaseFromDumpFolder(connection, folderPath);
            });

            // Hibernate's statistics and cached entities describe data that the import is
            // replacing, so both are dropped before the commit.
            sessionFactory.getStatistics().clear();
            sessionFactory.getCache().evictAllRegions();

            // databaseName is reassigned above, so it is not effectively final; this copy lets the
            // lambda capture it.
            String finalDatabaseName = databaseName;
            databaseManagementService.runCustomUpdate(serverDc, null, "config/updater.hibernate.cfg.xml", connection -> {
                connection.setAutoCommit(true);
                integration.commitImportDatabase(connection, finalDatabaseName, DATABASE_TEMP_NAME);
            });
        } catch (Throwable e) {
            alerter.error(e);
            throw new ExternalDatabaseServiceException(e);
        } finally {
            try {
                // Runs after success and after failure, so the temporary database is always
                // cleaned up. A DatabaseManagementServiceException here is only logged and does
                // not replace an exception already thrown from the try block.
                databaseManagementService.runCustomUpdate(serverDc, null, "config/updater.hibernate.cfg.xml", connection -> {
                    connection.setAutoCommit(true);
                    integration.cleanupImportDatabase(connection, DATABASE_TEMP_NAME);
                });
            } catch (DatabaseManagementServiceException e) {
                alerter.error(e);
            }
        }
    }

    public Pair<Boolean, I18nKey> checkDatabaseConnectionAndPermissions(DatabaseConfiguration dc) {
        try {
            // Always uses the PostgreSQL integration, and the server comes from the current
            // database URL, not from dc; only dc's credentials are tested.
            DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(CommonConstants.DATABASE_TYPE.POSTGRESQL);

            String dbUrl = databaseManagementService.getDatabaseUrl();
            String serverUrl = getServerUrl(dbUrl);
            String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(serverUrl);

            try (Connection conn = DriverManager.getConnection(defaultDatabaseUrl, dc.getUser(), dc.getPassword())) {
                boolean canCreateDatabase = integration.canCreateDatabase(conn, dc.getUser());

                // Both failed checks and any thrown error give the same false result and message
                // key, so callers cannot tell the causes apart.
                if (!canCreateDatabase) {
                    return new ImmutablePair<>(false, Lang.toKey("services.migration.external.database.connection.failed"));
                }

                boolean checkUserPermissions = integration.checkUserPermissions(conn, dc.getUser());
                if (!checkUserPermissions) {
                    return new ImmutablePair<>(false, Lang.toKey("services.migration.external.database.connection.failed"));
                }
            }

            // On success the message key is null.
            return new ImmutablePair<>(true, null);
        } catch (Throwable t) {
            alerter.error(t);
            return new ImmutablePair<>(false, Lang.toKey("services.migration.external.database.connection.failed"));
        }
    }

    public void createEmptyDatabase(DatabaseConfiguration dc) throws ExternalDatabaseServiceException {
        try {
            DatabaseSettings settings = getCurrentDatabaseSettings();
            DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(settings.getType());

            // Host, port and name come from the given configuration, while the database type comes
            // from the current settings.
            String hostName = dc.getServerName();
            Integer port = dc.getPort();
            String tenantDbName = dc.getDatabaseName();

            String serverUrl = buildDatabaseUrl(settings.getType(), hostName, port, null);
            String defaultDatabaseUrl = integration.getDefaultDatabaseUrl(serverUrl);

            try (Connection conn = DriverManager.getConnection(defaultDatabaseUrl, dc.getUser(), dc.getPassword())) {
                boolean isExistingDb = integration.checkExistingDatabaseName(conn, tenantDbName);
                // An existing database is left as it is. A missing one is created only after the
                // user's create permission is confirmed.
                if (!isExistingDb) {
                    try {
                        boolean canCreateDatabase = integration.canCreateDatabase(conn, dc.getUser());
                        if (!canCreateDatabase) {
                            throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.create.database.no.permissions"));
                        }
                        integration.createNewDatabase(conn, tenantDbName);
                    } catch (SQLException e) {
                        alerter.error(e);
                        throw new ExternalDatabaseServiceException(e);
                    }
                }
            }
        } catch (ExternalDatabaseServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ExternalDatabaseServiceException(t);
        }
    }

    public boolean checkEmptyDatabase(DatabaseConfiguration dc)
            throws ExternalDatabaseServiceException {
        try {
            DatabaseSettings settings = getCurrentDatabaseSettings();

            String hostName = dc.getServerName();
            Integer port = dc.getPort();
            String tenantDbName = dc.getDatabaseName();
            String username = dc.getUser();
            String password = dc.getPassword();

            // Non-PostgreSQL configurations are reported as not empty without any connection being
            // made.
            if (!dc.isPostgresqlDatabase()) {
                return false;
            }

            String tenantUrl = buildDatabaseUrl(settings.getType(), hostName, port, tenantDbName);
            try (Connection conn = DriverManager.getConnection(tenantUrl, username, password)) {
                // Empty here means the tenant database has no EVENTS table, in either letter case.
                return databaseManagementService.checkDatabaseEmpty(conn, "select * from information_schema.tables where table_name = 'EVENTS' or table_name = 'events'");
            }
        } catch (Throwable t) {
            throw new ExternalDatabaseServiceException(t);
        }
    }

    private String getServerUrl(String dbUrl) {
        Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(dbUrl);
        if (m.find()) {
            String type = m.group(1);
            String host = m.group(2);
            String port = m.group(3);
            return MessageFormat.format("jdbc:{0}://{1}:{2}/", type, host, port);
        }
        return null;
    }

    /**
     * Returns the database segment between the port and "?", or null when the URL does not match
     * the pattern.
     */
    private String getDatabaseName(String dbUrl) {
        Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(dbUrl);
        if (m.find()) {
            return m.group(4);
        }
        return null;
    }

    /**
     * Replaces every "/name?" occurrence, which is normally only the one before the query string.
     * It returns null when the URL does not match the pattern.
     */
    private String replaceDatabaseInUrl(String dbUrl, String newDatabaseName) {
        Matcher m = DATABASE_JDBC_URL_PATTERN.matcher(dbUrl);
        if (m.find()) {
            String databaseName = m.group(4);
            return dbUrl.replace("/" + databaseName + "?", "/" + newDatabaseName + "?");
        }
        return null;
    }

    private String buildDatabaseUrl(CommonConstants.DATABASE_TYPE type, String host, Integer port, @N String databaseName) {
        String jdbcTemplateUrl = StringUtils.isEmpty(databaseName)
                ? "jdbc:postgresql://{0}:{1}/" : "jdbc:postgresql://{0}:{1}/{2}?useUnicode=true&characterEncoding=UTF-8";
        switch (type) {
            case POSTGRESQL:
                return MessageFormat.format(jdbcTemplateUrl, host, String.valueOf(port), databaseName);
            default:
                throw new RuntimeException("Not supported!");
        }
    }

}
