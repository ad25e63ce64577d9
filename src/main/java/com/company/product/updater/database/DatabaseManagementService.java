package com.company.product.updater.database;

import com.company.product.PlatformConstants;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.updater.database.call.CheckCompatibleDatabaseResponse;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.updater.database.call.RunScriptsRequest;
import com.company.product.utils.encryption.EncryptionUtils;
import com.company.product.utils.hibernate.encryption.EncryptedString;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import liquibase.Contexts;
import liquibase.LabelExpression;
import liquibase.Liquibase;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.AbstractChangeExecListener;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Everything the updater and the external-database feature do with database connections outside
 * Hibernate: the database settings kept in the userdata settings (driver, dialect, URL, embedded
 * database path, credentials, encryption key), the configuration of each tenant's database,
 * connection, usage and compatibility checks, custom updates on a plain JDBC connection and the
 * Liquibase scripts.
 * <p>
 * The embedded database is an H2 file under the program's data folder ("userdata/product" unless
 * the settings name another path); an external PostgreSQL database has an empty path and its URL.
 * Tenants other than the master have their own database next to the master's: an H2 file under
 * "tenants/&lt;tid&gt;/" beside the master file, or the master PostgreSQL database name plus "_" and
 * the tenant id.
 */
public class DatabaseManagementService {

    /**
     * The change context of the update running on this thread, read by the Liquibase custom
     * changes (AbstractCustomTaskChange.getContext()).
     */
    public static final ThreadLocal<DatabaseChangeContext> CHANGESET_CONTEXT = new ThreadLocal<>();

    public static final String SETTING_DRIVER = "database.driver";
    public static final String SETTING_DIALECT = "database.dialect";
    public static final String SETTING_URL = "database.url";
    public static final String SETTING_PATH = "database.path";
    public static final String SETTING_USER = "database.user";
    public static final String SETTING_PASSWORD = "database.password";
    public static final String SETTING_ENCRYPTION_KEY = "database.encryption.key";

    public static final String H2_DRIVER = "org.h2.Driver";
    public static final String H2_DIALECT = "org.hibernate.dialect.H2Dialect";
    public static final String POSTGRESQL_DRIVER = "org.postgresql.Driver";
    public static final String POSTGRESQL_DIALECT = "org.hibernate.dialect.PostgreSQL82Dialect";

    /** The embedded database of a new installation, relative to the working directory. */
    public static final String DEFAULT_DATABASE_PATH = "userdata/product";
    public static final String DEFAULT_H2_USER = "sa";
    public static final String DEFAULT_H2_PASSWORD = "";

    /** Settings appended to the URL of an embedded database. */
    public static final String H2_URL_OPTIONS = ";DB_CLOSE_ON_EXIT=FALSE";

    /** Folder beside the master database file holding the tenants' embedded databases. */
    public static final String TENANTS_FOLDER = "tenants";

    public static final String MASTER_TENANT_ID = "0";

    /** The plain text stored encrypted under 'system.encryption.test' (see InsertProductConfiguration). */
    private static final String ENCRYPTION_TEST_VALUE = "aC7xn3.$";

    private static final String GENERATED_KEY_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int GENERATED_KEY_LENGTH = 32;

    private static final String HIBERNATE_CONNECTION_PREFIX = "hibernate.connection.";

    /** Properties of the updater's Hibernate configuration files, by resource path. */
    private static final Map<String, Properties> CONFIG_PROPERTIES = new ConcurrentHashMap<>();

    private final UserdataSettingsServiceImpl userdataSettingsService;

    public DatabaseManagementService(UserdataSettingsServiceImpl userdataSettingsService) {
        this.userdataSettingsService = userdataSettingsService;
    }

    // ------------------------------------------------------------------------------------------
    // Settings

    /**
     * Path of the embedded database without file extension; empty when an external database is
     * configured.
     */
    public String getDatabasePath() {
        String path = userdataSettingsService.getValue(SETTING_PATH);
        if (path == null) {
            // No database configured yet: the embedded database of a new installation, unless an
            // external URL was stored without a path.
            String url = userdataSettingsService.getValue(SETTING_URL);
            return StringUtils.isEmpty(url) || url.startsWith(DatabaseConfiguration.H2_URL_PREFIX) ? DEFAULT_DATABASE_PATH : "";
        }
        return path.trim();
    }

    /**
     * JDBC URL of the master database.
     */
    public String getDatabaseUrl() {
        String path = getDatabasePath();
        String url = userdataSettingsService.getValue(SETTING_URL);
        if (DatabaseConfiguration.isEmbedded(MASTER_TENANT_ID, true, path)) {
            if (url != null && url.startsWith(DatabaseConfiguration.H2_URL_PREFIX)) {
                return url;
            }
            return buildH2Url(path);
        }
        return url;
    }

    public String getDatabaseDialect() {
        String dialect = userdataSettingsService.getValue(SETTING_DIALECT);
        if (StringUtils.isEmpty(dialect)) {
            return DatabaseConfiguration.isEmbedded(MASTER_TENANT_ID, true, getDatabasePath()) ? H2_DIALECT : POSTGRESQL_DIALECT;
        }
        return dialect;
    }

    public String getDatabaseDriver() {
        String driver = userdataSettingsService.getValue(SETTING_DRIVER);
        if (StringUtils.isEmpty(driver)) {
            return DatabaseConfiguration.isEmbedded(MASTER_TENANT_ID, true, getDatabasePath()) ? H2_DRIVER : POSTGRESQL_DRIVER;
        }
        return driver;
    }

    public String getDatabaseUser() {
        String user = userdataSettingsService.getValue(SETTING_USER);
        if (user == null && DatabaseConfiguration.isEmbedded(MASTER_TENANT_ID, true, getDatabasePath())) {
            return DEFAULT_H2_USER;
        }
        return user;
    }

    public String getDatabasePassword() {
        String password = userdataSettingsService.getValue(SETTING_PASSWORD);
        if (password == null && DatabaseConfiguration.isEmbedded(MASTER_TENANT_ID, true, getDatabasePath())) {
            return DEFAULT_H2_PASSWORD;
        }
        return password;
    }

    /**
     * The database encryption password: the Base64-decoded "database.encryption.key" setting, or
     * null when the settings hold no key.
     */
    public String getDatabaseEncryptionKey() {
        String key = userdataSettingsService.getValue(SETTING_ENCRYPTION_KEY);
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        return new String(Base64.decodeBase64(key), StandardCharsets.UTF_8);
    }

    /**
     * Makes sure the settings hold a database encryption key, creating a random one for a new
     * installation. Returns true when a key was created.
     */
    public boolean ensureDatabaseEncryptionKey() {
        if (!StringUtils.isEmpty(userdataSettingsService.getValue(SETTING_ENCRYPTION_KEY))) {
            return false;
        }
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(GENERATED_KEY_LENGTH);
        for (int i = 0; i < GENERATED_KEY_LENGTH; i++) {
            sb.append(GENERATED_KEY_CHARACTERS.charAt(random.nextInt(GENERATED_KEY_CHARACTERS.length())));
        }
        userdataSettingsService.setValue(SETTING_ENCRYPTION_KEY,
                Base64.encodeBase64String(sb.toString().getBytes(StandardCharsets.UTF_8)));
        return true;
    }

    public void overwriteDatabaseDialect(String dialect) {
        userdataSettingsService.setValue(SETTING_DIALECT, dialect);
    }

    /**
     * Stores new master database settings; all tenants follow them.
     */
    public void overwriteDatabaseSettings(OverwriteDatabaseSettingsRequest request) throws DatabaseManagementServiceException {
        if (request == null || StringUtils.isEmpty(request.getUrl()) && StringUtils.isEmpty(request.getDatabasePath())) {
            throw new DatabaseManagementServiceException("Database settings need a URL or an embedded database path");
        }
        try {
            userdataSettingsService.setValue(SETTING_DRIVER, StringUtils.defaultString(request.getDriverClass()));
            userdataSettingsService.setValue(SETTING_DIALECT, StringUtils.defaultString(request.getDialect()));
            userdataSettingsService.setValue(SETTING_URL, StringUtils.defaultString(request.getUrl()));
            userdataSettingsService.setValue(SETTING_PATH, StringUtils.defaultString(request.getDatabasePath()));
            userdataSettingsService.setValue(SETTING_USER, StringUtils.defaultString(request.getUser()));
            userdataSettingsService.setValue(SETTING_PASSWORD, StringUtils.defaultString(request.getPassword()));
        } catch (RuntimeException e) {
            throw new DatabaseManagementServiceException("Cannot store the database settings", e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Configurations

    /**
     * The database configuration of a tenant, built from the current master settings.
     */
    public DatabaseConfiguration getConfigurationFor(String tid, boolean masterTenant) {
        return getConfigurationFor(tid, masterTenant, getDatabaseUrl(), getDatabasePath(), getDatabaseDriver(),
                getDatabaseDialect(), getDatabaseUser(), getDatabasePassword());
    }

    /**
     * The database configuration of a tenant, built from the given master settings: the master
     * tenant gets them as they are, another tenant its own database beside the master's.
     */
    public DatabaseConfiguration getConfigurationFor(String tid, boolean masterTenant, String url, String databasePath,
                                                     String driverClass, String dialect, String user, String password) {
        String effectiveTid = tid == null ? MASTER_TENANT_ID : tid;
        boolean master = masterTenant || MASTER_TENANT_ID.equals(effectiveTid);
        boolean embedded = url != null && !url.isEmpty() ? url.startsWith(DatabaseConfiguration.H2_URL_PREFIX)
                : DatabaseConfiguration.isEmbedded(effectiveTid, master, databasePath);

        String tenantUrl = url;
        String tenantPath = databasePath;
        if (embedded && StringUtils.isEmpty(tenantUrl)) {
            tenantUrl = buildH2Url(databasePath);
        }
        if (!master) {
            if (embedded) {
                tenantPath = buildTenantDatabasePath(databasePath, effectiveTid);
                tenantUrl = buildH2Url(tenantPath);
            } else {
                tenantUrl = buildTenantServerUrl(url, effectiveTid);
            }
        }
        return new DatabaseConfiguration(effectiveTid, master, tenantUrl, embedded ? tenantPath : "", driverClass, dialect,
                user, password);
    }

    /**
     * The JDBC URL of an embedded database file; a relative path is marked as relative to the
     * working directory, as H2 requires.
     */
    public static String buildH2Url(String databasePath) {
        String path = databasePath.replace('\\', '/');
        if (!new File(path).isAbsolute() && !path.startsWith("./") && !path.startsWith("~") && !path.startsWith("../")) {
            path = "./" + path;
        }
        return DatabaseConfiguration.H2_URL_PREFIX + path + H2_URL_OPTIONS;
    }

    private static String buildTenantDatabasePath(String masterPath, String tid) {
        File master = new File(masterPath);
        File parent = master.getParentFile();
        File tenantFolder = parent == null ? new File(TENANTS_FOLDER, tid) : new File(new File(parent, TENANTS_FOLDER), tid);
        return new File(tenantFolder, master.getName()).getPath().replace('\\', '/');
    }

    /**
     * The tenant's database on the master's server: the master database name plus "_" and the
     * tenant id with hyphens turned into underscores.
     */
    private static String buildTenantServerUrl(String masterUrl, String tid) {
        if (masterUrl == null) {
            return null;
        }
        int schemeEnd = masterUrl.indexOf("://");
        int nameStart = schemeEnd < 0 ? -1 : masterUrl.indexOf('/', schemeEnd + 3);
        if (nameStart < 0) {
            return masterUrl;
        }
        int nameEnd = masterUrl.length();
        for (char c : new char[] { '?', ';' }) {
            int i = masterUrl.indexOf(c, nameStart);
            if (i >= 0 && i < nameEnd) {
                nameEnd = i;
            }
        }
        String name = masterUrl.substring(nameStart + 1, nameEnd);
        return masterUrl.substring(0, nameStart + 1) + name + "_" + tid.replace("-", "_") + masterUrl.substring(nameEnd);
    }

    // ------------------------------------------------------------------------------------------
    // Connections

    /**
     * Opens a JDBC connection to the configured database, with the connection settings of the
     * given updater Hibernate configuration (autocommit, isolation, driver properties).
     */
    public Connection openConnection(DatabaseConfiguration dc, String configPath) throws DatabaseManagementServiceException, SQLException {
        if (dc == null || StringUtils.isEmpty(dc.getUrl())) {
            throw new DatabaseManagementServiceException("No database URL is configured");
        }
        if (!StringUtils.isEmpty(dc.getDriverClass())) {
            try {
                Class.forName(dc.getDriverClass());
            } catch (ClassNotFoundException e) {
                throw new DatabaseManagementServiceException("JDBC driver not found: " + dc.getDriverClass(), e);
            }
        }
        if (dc.isEmbedded() && !StringUtils.isEmpty(dc.getDatabasePath())) {
            File parent = new File(dc.getDatabasePath()).getAbsoluteFile().getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
        }

        Properties config = loadConfigProperties(configPath);
        Properties info = new Properties();
        for (String name : config.stringPropertyNames()) {
            if (name.startsWith(HIBERNATE_CONNECTION_PREFIX)) {
                String key = name.substring(HIBERNATE_CONNECTION_PREFIX.length());
                if (!isHibernateConnectionSetting(key)) {
                    info.setProperty(key, config.getProperty(name));
                }
            }
        }
        if (dc.getUser() != null) {
            info.setProperty("user", dc.getUser());
        }
        if (dc.getPassword() != null) {
            info.setProperty("password", dc.getPassword());
        }

        Connection connection = DriverManager.getConnection(dc.getUrl(), info);
        try {
            String autocommit = config.getProperty(HIBERNATE_CONNECTION_PREFIX + "autocommit");
            if (autocommit != null) {
                connection.setAutoCommit(Boolean.parseBoolean(autocommit.trim()));
            }
            String isolation = config.getProperty(HIBERNATE_CONNECTION_PREFIX + "isolation");
            if (isolation != null) {
                connection.setTransactionIsolation(Integer.parseInt(isolation.trim()));
            }
        } catch (SQLException | RuntimeException e) {
            connection.close();
            throw e;
        }
        return connection;
    }

    private static boolean isHibernateConnectionSetting(String key) {
        switch (key) {
            case "driver_class":
            case "url":
            case "username":
            case "user":
            case "password":
            case "pool_size":
            case "isolation":
            case "autocommit":
            case "provider_class":
            case "provider_disables_autocommit":
            case "handling_mode":
                return true;
            default:
                return false;
        }
    }

    /**
     * Reads the properties of an updater Hibernate configuration file (hibernate-configuration /
     * session-factory / property) from the class path; a missing file gives no properties.
     */
    static Properties loadConfigProperties(String configPath) throws DatabaseManagementServiceException {
        if (configPath == null) {
            return new Properties();
        }
        Properties cached = CONFIG_PROPERTIES.get(configPath);
        if (cached != null) {
            return cached;
        }
        Properties properties = new Properties();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = DatabaseManagementService.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(configPath)) {
            if (in != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setValidating(false);
                factory.setNamespaceAware(false);
                factory.setExpandEntityReferences(false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(in);
                NodeList nodes = document.getElementsByTagName("property");
                for (int i = 0; i < nodes.getLength(); i++) {
                    Element element = (Element) nodes.item(i);
                    String name = element.getAttribute("name");
                    if (!name.isEmpty()) {
                        properties.setProperty(name, element.getTextContent().trim());
                    }
                }
            }
        } catch (Exception e) {
            throw new DatabaseManagementServiceException("Cannot read " + configPath, e);
        }
        CONFIG_PROPERTIES.put(configPath, properties);
        return properties;
    }

    /**
     * True when the database answers within the timeout (seconds). A database that cannot be
     * reached gives false.
     */
    public boolean checkDatabaseConnection(DatabaseConfiguration dc, String configPath, int timeoutSeconds)
            throws DatabaseManagementServiceException {
        try (Connection connection = openConnection(dc, configPath)) {
            return connection.isValid(timeoutSeconds);
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * True when the query that looks for the product's schema (an EVENTS table) finds nothing.
     */
    public boolean checkDatabaseEmpty(Connection connection, String emptyCheckQuery) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(emptyCheckQuery)) {
            return !rs.next();
        }
    }

    /**
     * True when the database may be used by this product: it is empty, or no other product keeps
     * its alive stamp fresh. The alive query returns the database's epoch seconds and the stored
     * stamp; a stamp younger than aliveSeconds means another running product uses the database.
     */
    public boolean checkDatabaseBeingUsed(Connection connection, String aliveQuery, String emptyCheckQuery, int aliveSeconds)
            throws SQLException {
        if (checkDatabaseEmpty(connection, emptyCheckQuery)) {
            return true;
        }
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(aliveQuery)) {
            if (!rs.next()) {
                return true;
            }
            long now = rs.getLong(1);
            String stamp = rs.getString(2);
            if (StringUtils.isBlank(stamp)) {
                return true;
            }
            long alive;
            try {
                alive = Long.parseLong(stamp.trim());
            } catch (NumberFormatException e) {
                return true;
            }
            return now - alive > aliveSeconds;
        }
    }

    public boolean checkDatabaseBeingUsed(DatabaseConfiguration dc, String configPath, String aliveQuery, String emptyCheckQuery,
                                          int aliveSeconds) throws DatabaseManagementServiceException {
        try (Connection connection = openConnection(dc, configPath)) {
            return checkDatabaseBeingUsed(connection, aliveQuery, emptyCheckQuery, aliveSeconds);
        } catch (SQLException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    /**
     * Compares the product data stored in a database with this product: version (a database of a
     * newer version cannot be used), encryption key (the stored test value must decrypt with it)
     * and tenancy mode. An empty database is compatible.
     */
    public CheckCompatibleDatabaseResponse checkCompatibleDatabase(Connection connection, String version, boolean multitenancyModeEnabled,
                                                                   String versionQuery, String multitenancyQuery, String emptyCheckQuery,
                                                                   String encryptionKey, String encryptionTestQuery) throws SQLException {
        CheckCompatibleDatabaseResponse response = new CheckCompatibleDatabaseResponse().setCompatible(true)
                .setState(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.COMPATIBLE);
        if (checkDatabaseEmpty(connection, emptyCheckQuery)) {
            return response;
        }

        String storedVersion = querySingleValue(connection, versionQuery);
        if (!StringUtils.isEmpty(storedVersion) && !StringUtils.isEmpty(version) && compareVersions(storedVersion, version) > 0) {
            return response.setCompatible(false).setVersion(storedVersion)
                    .setState(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.NONE);
        }

        String encryptedTestValue = querySingleValue(connection, encryptionTestQuery);
        if (!StringUtils.isEmpty(encryptedTestValue) && !isEncryptionKeyValid(encryptedTestValue, encryptionKey)) {
            return response.setCompatible(false).setInvalidKey(true);
        }

        String storedMultitenancy = querySingleValue(connection, multitenancyQuery);
        if (!StringUtils.isEmpty(storedMultitenancy)) {
            boolean storedMultitenancyMode = Boolean.parseBoolean(storedMultitenancy.trim());
            if (storedMultitenancyMode && !multitenancyModeEnabled) {
                return response.setCompatible(false).setState(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.MULTI_TO_SINGLE);
            }
            if (!storedMultitenancyMode && multitenancyModeEnabled) {
                return response.setCompatible(false).setState(CheckCompatibleDatabaseResponse.COMPATIBLE_TYPE.SINGLE_TO_MULTI);
            }
        }
        return response;
    }

    public boolean checkCompatibleDatabase(DatabaseConfiguration dc, String configPath, String version, boolean multitenancyModeEnabled,
                                           String versionQuery, String multitenancyQuery, String emptyCheckQuery, String encryptionKey,
                                           String encryptionTestQuery) throws DatabaseManagementServiceException {
        try (Connection connection = openConnection(dc, configPath)) {
            return checkCompatibleDatabase(connection, version, multitenancyModeEnabled, versionQuery, multitenancyQuery,
                    emptyCheckQuery, encryptionKey, encryptionTestQuery).isCompatible();
        } catch (SQLException e) {
            throw new DatabaseManagementServiceException(e);
        }
    }

    private boolean isEncryptionKeyValid(String encryptedTestValue, String encryptionKey) {
        if (encryptionKey == null) {
            return false;
        }
        try {
            byte[] decrypted = EncryptionUtils.decrypt(Base64.decodeBase64(encryptedTestValue), PlatformConstants.DATABASE_ENCRYPTION_SALT,
                    EncryptedString.ALGORITHM, encryptionKey);
            return ENCRYPTION_TEST_VALUE.equals(new String(decrypted, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
    }

    private static String querySingleValue(Connection connection, String query) throws SQLException {
        if (StringUtils.isEmpty(query)) {
            return null;
        }
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Compares dotted version numbers part by part ("11.2.10" is newer than "11.2.9"); missing
     * parts count as 0 and non-numeric parts compare as text.
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("\\.");
        String[] pb = b.trim().split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int result;
            if (StringUtils.isNumeric(sa) && StringUtils.isNumeric(sb)) {
                result = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
            } else {
                result = sa.compareTo(sb);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------------------------------
    // Updates

    /**
     * Writes product configuration rows through the update template, in which {0} stands for the
     * setting name and {1} for its value (both bound as parameters); a setting the template does
     * not find is inserted.
     */
    public void saveProductConfiguration(DatabaseConfiguration dc, String configPath, String updateTemplate,
                                         Map<String, String> properties) throws DatabaseManagementServiceException {
        int namePosition = updateTemplate.indexOf("{0}");
        int valuePosition = updateTemplate.indexOf("{1}");
        if (namePosition < 0 || valuePosition < 0) {
            throw new DatabaseManagementServiceException("The update template needs {0} and {1}: " + updateTemplate);
        }
        String sql = updateTemplate.replace("{0}", "?").replace("{1}", "?");
        boolean nameFirst = namePosition < valuePosition;

        runCustomUpdate(dc, null, configPath, connection -> {
            try (PreparedStatement update = connection.prepareStatement(sql);
                 PreparedStatement insert = connection.prepareStatement("insert into SETTINGS (NAME, VALUE) values (?, ?)")) {
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    update.setString(nameFirst ? 1 : 2, entry.getKey());
                    update.setString(nameFirst ? 2 : 1, entry.getValue());
                    if (update.executeUpdate() == 0) {
                        insert.setString(1, entry.getKey());
                        insert.setString(2, entry.getValue());
                        insert.executeUpdate();
                    }
                }
            }
        });
    }

    /**
     * Runs the work on a new connection to the configured database, with the change context set
     * for the thread (a context for the configuration's tenant when none is given). The work is
     * committed when the connection is not in autocommit mode and rolled back on failure.
     */
    public void runCustomUpdate(DatabaseConfiguration dc, DatabaseChangeContext context, String configPath, DatabaseWork work)
            throws DatabaseManagementServiceException {
        DatabaseChangeContext previous = CHANGESET_CONTEXT.get();
        CHANGESET_CONTEXT.set(context != null ? context : new DatabaseChangeContext(dc.getTid(), dc.isMasterTenant()));
        try (Connection connection = openConnection(dc, configPath)) {
            try {
                work.execute(connection);
                if (!connection.isClosed() && !connection.getAutoCommit()) {
                    connection.commit();
                }
            } catch (Exception e) {
                if (!connection.isClosed() && !connection.getAutoCommit()) {
                    connection.rollback();
                }
                throw e;
            }
        } catch (DatabaseManagementServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new DatabaseManagementServiceException(e);
        } finally {
            if (previous == null) {
                CHANGESET_CONTEXT.remove();
            } else {
                CHANGESET_CONTEXT.set(previous);
            }
        }
    }

    /**
     * Brings a database to the current schema with Liquibase: an empty database (the empty-check
     * query finds nothing) first gets the initial schema, then the master changelog runs the
     * updates not yet recorded in the database. Returns the change context, which holds the ids
     * of the changesets that ran when tracking was asked for.
     */
    public DatabaseChangeContext runLiquibaseScripts(RunScriptsRequest request) throws DatabaseManagementServiceException {
        DatabaseConfiguration dc = request.getDc();
        DatabaseChangeContext context = new DatabaseChangeContext(dc.getTid(), dc.isMasterTenant())
                .setCurrentBuild(request.getCurrentBuild())
                .setTrackUpdateChangesets(request.isTrackUpdateChangesets());

        // Liquibase's usage analytics would call out to the internet.
        if (System.getProperty("liquibase.analytics.enabled") == null) {
            System.setProperty("liquibase.analytics.enabled", "false");
        }
        if (System.getProperty("liquibase.showBanner") == null) {
            System.setProperty("liquibase.showBanner", "false");
        }

        runCustomUpdate(dc, context, request.getConfigPath(), connection -> {
            boolean empty = checkDatabaseEmpty(connection, request.getEmptyCheckQuery());
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            ClassLoaderResourceAccessor resourceAccessor = new ClassLoaderResourceAccessor(cl != null ? cl : getClass().getClassLoader());

            List<String> changelogs = new ArrayList<>();
            if (empty && !StringUtils.isEmpty(request.getInitialDbSchemaPath())) {
                changelogs.add(request.getInitialDbSchemaPath());
            }
            if (!StringUtils.isEmpty(request.getChangelogDbSchemaPath())) {
                changelogs.add(request.getChangelogDbSchemaPath());
            }
            for (String changelog : changelogs) {
                Liquibase liquibase = new Liquibase(changelog, resourceAccessor, database);
                if (context.isTrackUpdateChangesets()) {
                    liquibase.setChangeExecListener(new AbstractChangeExecListener() {
                        @Override
                        public void ran(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database db, ChangeSet.ExecType execType) {
                            if (execType == ChangeSet.ExecType.EXECUTED) {
                                context.addExecutedChangeset(changeSet.getId());
                            }
                        }
                    });
                }
                liquibase.update(new Contexts(), new LabelExpression());
            }
        });
        return context;
    }
}
