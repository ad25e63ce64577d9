/*
 * Implements the PostgreSQL side of an external-database integration: it probes a server (version,
 * user rights, existing database names), creates and empties databases, and moves a whole database
 * through a dump folder. Export reads JDBC metadata and catalog tables to write five
 * one-statement-per-line SQL scripts plus one CSV per table. Import replays them in a fixed order:
 * tables, data, primary keys, indexes, foreign keys, sequences. Staging goes through a temporary
 * database that prepareImportDatabase recreates, commitImportDatabase swaps in for the target and
 * cleanupImportDatabase drops. switchSessionFactory repoints the shared Hibernate transaction
 * manager and session factory at the PostgreSQL one.
 */
package com.company.product.services.externaldatabase.core.integration.postgresql;

import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.call.SwitchDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.utils.hibernate.date.DynamicSessionFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.hibernate.SessionFactory;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionManager;

@Service
public class PostgresqlServiceIntegration implements DatabaseTypeServiceIntegration {

    /**
     * Cast to DynamicSessionFactory in switchSessionFactory, so the bean injected under this
     * qualifier must be of that type or the switch throws ClassCastException.
     */
    @Autowired
    @Qualifier("sessionFactory")
    protected SessionFactory sessionFactory;

    @Autowired
    private DatabaseManagementService databaseManagementService;

    /**
     * Cast to HibernateTransactionManager in switchSessionFactory; any other implementation makes
     * the switch fail with ClassCastException.
     */
    @Autowired
    @Qualifier("transactionManager")
    protected TransactionManager transactionManager;

    /**
     * Target factory that switchSessionFactory installs into both the transaction manager and the
     * dynamic session factory.
     */
    @Autowired
    @Qualifier("postgreSQLSessionFactory")
    protected SessionFactory postgreSQLSessionFactory;

    /**
     * Used by decodeValue to report a decoding failure rather than propagate it.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * PostgreSQL truncates identifiers beyond 63 bytes, so generateForeignKeys replaces longer
     * foreign key names with a generated one that fits.
     */
    private static final int CONSTRAINT_NAME_MAX_LENGTH = 63;
    /**
     * PostgreSQL's upper bound for a declared varchar length; generateCreateTable emits VARCHAR
     * columns reporting a larger precision as unbounded text instead.
     */
    private static final int MAX_VARCHAR_SIZE = 10485760;

    /**
     * Export writes and import reads these names in the same folder, so both sides must keep using
     * the same constants.
     */
    private static final String CREATE_TABLES_FILE = "createtables_postgresql.sql";
    private static final String CREATE_PRIMARY_KEYS_FILE = "createprimarykeys_postgresql.sql";
    private static final String CREATE_FOREIGN_KEYS_FILE = "createforeignkeys_postgresql.sql";
    private static final String CREATE_INDEXES_FILE = "createindexes_postgresql.sql";
    private static final String CREATE_SEQUENCES_FILE = "createsequences_postgresql.sql";

    /**
     * Stores the current Unix time in whole seconds, cast to int, as the value of the Settings row
     * named system.product.alive.
     */
    public static final String PRODUCT_ALIVE_UPDATE_SQL =
            "update Settings set VALUE = cast(extract(epoch from now()) as int) where NAME = 'system.product.alive'";

    /**
     * Skips the leading non-digit run and captures the first digit run, e.g. "PostgreSQL 12.4 on
     * x86_64" yields "12", which getVersion parses to 12.
     */
    public static final String VERSION_REGEX = "[^\\d]+(\\d+)";
    public static final int SUPPORTED_VERSION_MIN = 10;

    /**
     * Maintenance database that exists on a standard PostgreSQL server, giving a place to connect
     * when the target database does not exist yet.
     */
    private static final String DATABASE_DEFAULT = "postgres";

    /**
     * runSqlScript executes one statement per line, so every generated statement is terminated
     * with this separator and must not span lines itself.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    @Override
    public String getDefaultDatabaseUrl(String serverUrl) {
        return serverUrl + DATABASE_DEFAULT;
    }

    @Override
    public boolean checkSupportedVersion(final Connection connection) throws SQLException {
        // Stays false when the query returns no row or getVersion finds no number (it then returns
        // 0, which is below the minimum).
        boolean isSupportedVersion = false;
        try (final Statement statement = connection.createStatement()) {
            statement.execute("SELECT version()");

            try (final ResultSet rs = statement.getResultSet()) {
                if (rs.next()) {
                    String versionString = rs.getString(1);
                    int version = getVersion(versionString);
                    // With SUPPORTED_VERSION_MIN at 10, a server reporting 9.6 parses to 9 and is
                    // rejected, while 10.x and later are accepted.
                    if (version >= SUPPORTED_VERSION_MIN) {
                        isSupportedVersion = true;
                    }
                }
            }
        }
        return isSupportedVersion;
    }

    @Override
    public boolean canCreateDatabase(final Connection connection, String username) throws SQLException {
        try (final PreparedStatement statement = connection.prepareStatement("SELECT usecreatedb, usesuper FROM pg_user WHERE usename=? or usename=?")) {
            statement.setString(1, username);
            // Also matches the part before '@', so "app@host" checks both "app@host" and "app";
            // usernames in that form map to the bare role name.
            statement.setString(2, username.split("@")[0]);
            try (final ResultSet rs = statement.executeQuery()) {
                // Only the first matching row is examined; getBoolean returns false for SQL NULL,
                // so a missing flag counts as not granted.
                if (rs.next()) {
                    Boolean canUseCreateDb = rs.getBoolean(1);
                    Boolean isSuperUser = rs.getBoolean(2);
                    return Boolean.TRUE.equals(canUseCreateDb) || Boolean.TRUE.equals(isSuperUser);
                }
            }
        }
        return false;
    }

    @Override
    public boolean checkUserPermissions(final Connection connection, String username) throws SQLException {
        if (username == null) {
            return false;
        }

        // Same two-name lookup as canCreateDatabase: the full name and the part before '@'.
        final String baseUsername = username.split("@")[0];
        final String superuserSql = "SELECT usesuper FROM pg_user WHERE usename=? OR usename=?";

        try (final PreparedStatement stmt = connection.prepareStatement(superuserSql)) {
            stmt.setString(1, username);
            stmt.setString(2, baseUsername);

            try (final ResultSet rs = stmt.executeQuery()) {
                // A superuser passes immediately, without the role membership check below.
                if (rs.next() && rs.getBoolean(1)) {
                    return true;
                }
            }
        }

        // a non-superuser needs both built-in roles
        final String rolesSql = "SELECT CASE WHEN COUNT(DISTINCT r.rolname) = 2 THEN true ELSE false END FROM pg_auth_members m " +
                "JOIN pg_roles r ON m.roleid = r.oid " +
                "JOIN pg_user u ON m.member = u.usesysid " +
                "WHERE r.rolname IN ('pg_signal_backend', 'pg_read_all_stats') AND (u.usename = ? OR u.usename = ?)";

        // COUNT always returns exactly one row, so rs.next() is true here; the CASE yields true
        // only when both distinct role names appear among the user's direct memberships in
        // pg_auth_members (one joined level, no nested grants).
        try (final PreparedStatement stmt = connection.prepareStatement(rolesSql)) {
            stmt.setString(1, username);
            stmt.setString(2, baseUsername);

            try (final ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        }
    }

    @Override
    public boolean checkExistingDatabaseName(final Connection connection, String databaseName) throws SQLException {
        // Flag starts at true and is cleared on a match; the method returns its negation, so true
        // means the database already exists.
        boolean isNewDb = true;
        // The name may arrive URL-encoded; decoding turns e.g. "my%20db" into "my db" before
        // comparing.
        databaseName = decodeValue(databaseName);
        try (final Statement statement = connection.createStatement()) {
            // Template databases are excluded, so a name that only matches a template reports as
            // not existing.
            try (final ResultSet rs = statement.executeQuery("SELECT datname FROM pg_database WHERE datistemplate = false;")) {
                while (rs.next()) {
                    String name = rs.getString(1);
                    // Comparison is exact and case-sensitive, matching how the name is quoted in
                    // createNewDatabase.
                    if (name.equals(databaseName)) {
                        isNewDb = false;
                        break;
                    }
                }
            }
        }
        return !isNewDb;
    }

    @Override
    public void updateProductAlive(final Connection connection) throws SQLException {
        try (final Statement stmt = connection.createStatement()) {
            stmt.executeUpdate(PRODUCT_ALIVE_UPDATE_SQL);
        }
    }

    @Override
    public void createNewDatabase(final Connection connection, String databaseName) throws SQLException {
        databaseName = decodeValue(databaseName);
        // The name is double-quoted so case and spaces survive; escapeIdentifier doubles embedded
        // quotes so the name cannot end the identifier early. DDL cannot take bind parameters,
        // hence the concatenation.
        try (PreparedStatement stmt = connection.prepareStatement("CREATE DATABASE \"" + escapeIdentifier(databaseName) + "\"")) {
            stmt.executeUpdate();
        }
    }

    @Override
    public void cleanupDatabase(Connection connection) throws SQLException {
        // Tables go first with CASCADE, which also removes their indexes and dependent
        // constraints; the two later passes then drop only indexes and sequences that are left
        // over.
        removeExistingTables(connection);
        removeExistingIndexes(connection);
        removeExistingSequences(connection);
    }

    @Override
    public void exportDatabaseToDumpFolder(Connection connection, String folderPath) throws SQLException, IOException {
        // generateCreateAllTables runs first and writes through FileUtils, which creates the
        // folder if needed; the later writers open files directly and rely on the folder existing.
        generateCreateAllTables(connection, folderPath);
        exportAllTablesData(connection, folderPath);
        generatePrimaryKeys(connection, folderPath);
        generateForeignKeys(connection, folderPath);
        generateIndexes(connection, folderPath);
        generateSequences(connection, folderPath);
    }

    @Override
    public void importDatabaseFromDumpFolder(Connection connection, String folderPath) throws SQLException {
        // Each table line in the script is preceded by DROP TABLE IF EXISTS ... CASCADE, so
        // re-running onto a non-empty database replaces the tables.
        createTables(connection, folderPath);
        // Data is loaded before keys, indexes and foreign keys exist, so COPY does no per-row
        // constraint or index work and rows need not arrive in parent-before-child order.
        importAllTablesData(connection, folderPath);
        createPrimaryKeys(connection, folderPath);
        // Indexes come before foreign keys, and primary keys before both, because a foreign key
        // needs a unique constraint or index on the referenced columns.
        createIndexes(connection, folderPath);
        createForeignKeys(connection, folderPath);
        // Sequences go last; a bigserial column in the table script may already have created one,
        // which IF NOT EXISTS tolerates, and the following RESTART moves it past the exported
        // value.
        createSequences(connection, folderPath);
    }

    @Override
    public void prepareImportDatabase(Connection connection, String tempDatabaseName) throws SQLException {
        // Drop then create guarantees an empty temporary database; the name is used as given, not
        // URL-decoded, unlike commitImportDatabase's target name.
        try (PreparedStatement stmt = connection.prepareStatement("DROP DATABASE IF EXISTS \"" + escapeIdentifier(tempDatabaseName) + "\"")) {
            stmt.execute();
        }

        try (PreparedStatement stmt = connection.prepareStatement("CREATE DATABASE \"" + escapeIdentifier(tempDatabaseName) + "\"")) {
            stmt.execute();
        }
    }

    @Override
    public void commitImportDatabase(Connection connection, String databaseName, String tempDatabaseName) throws SQLException {
        // The connection must be to some other database, such as the default one from
        // getDefaultDatabaseUrl, since PostgreSQL refuses to drop or rename a database that has
        // open sessions.
        databaseName = decodeValue(databaseName);
        // Revoking CONNECT from public keeps ordinary roles from opening new sessions between the
        // terminate step and the drop.
        try (PreparedStatement stmt = connection.prepareStatement("REVOKE CONNECT ON DATABASE \"" + escapeIdentifier(databaseName) + "\" FROM public")) {
            stmt.execute();
        }

        // DROP DATABASE fails while any session is connected, so every backend attached to the
        // target is terminated first.
        try (PreparedStatement stmt = connection.prepareStatement(
                "SELECT pg_terminate_backend(pg_stat_activity.pid) FROM pg_stat_activity " +
                        "WHERE pg_stat_activity.datname = ?")) {
            stmt.setString(1, databaseName);
            stmt.execute();
        }

        try (PreparedStatement stmt = connection.prepareStatement("DROP DATABASE IF EXISTS \"" + escapeIdentifier(databaseName) + "\"")) {
            stmt.execute();
        }

        // The temporary database takes over the target's name, so callers keep using the original
        // name once this returns.
        try (PreparedStatement stmt = connection.prepareStatement("ALTER DATABASE \"" + escapeIdentifier(tempDatabaseName) + "\" RENAME TO \"" + escapeIdentifier(databaseName) + "\"")) {
            stmt.execute();
        }
    }

    @Override
    public void cleanupImportDatabase(Connection connection, String tempDatabaseName) throws SQLException {
        // Same IF EXISTS form as the prepare step, so calling it when the temporary database was
        // never created does nothing.
        try (PreparedStatement stmt = connection.prepareStatement("DROP DATABASE IF EXISTS \"" + escapeIdentifier(tempDatabaseName) + "\"")) {
            stmt.execute();
        }
    }

    private void generateCreateAllTables(Connection connection, final String folderPath) throws SQLException, IOException {
        List<String> tables = new ArrayList<>();
        DatabaseMetaData md = connection.getMetaData();
        // Null catalog and schema patterns return tables from every visible schema, but only the
        // bare name (column 3) is kept, so schema qualification is lost in the script.
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString(3));
            }
        }

        StringBuilder sb = new StringBuilder();

        for (String tableName : tables) {
            sb.append(generateCreateTable(connection, tableName));
        }

        File file = new File(folderPath, CREATE_TABLES_FILE);
        // Each table contributes a DROP line and a CREATE line; the whole script is written at
        // once in UTF-8.
        FileUtils.writeStringToFile(file, sb.toString(), StandardCharsets.UTF_8);
    }

    private void generatePrimaryKeys(Connection connection, final String folderPath) throws SQLException, IOException {
        // Nested map of table name, then constraint name, then its columns, so a multi-column key
        // becomes one statement.
        Map<String, Map<String, List<String>>> primaryKeys = new HashMap<>();

        DatabaseMetaData md = connection.getMetaData();
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                String catalog = rs.getString("TABLE_CAT");
                String schema = rs.getString("TABLE_SCHEM");
                String tableName = rs.getString("TABLE_NAME");

                try (ResultSet rs1 = md.getPrimaryKeys(catalog, schema, tableName)) {
                    while (rs1.next()) {
                        String columnName = rs1.getString("COLUMN_NAME");
                        String constraintName = rs1.getString("PK_NAME");

                        Map<String, List<String>> constraintMap = primaryKeys.computeIfAbsent(tableName, k -> new HashMap<>());
                        // Columns are appended in the order metadata returns them; the generated
                        // key lists them in that same order.
                        List<String> columns = constraintMap.computeIfAbsent(constraintName, k -> new ArrayList<>());
                        columns.add(columnName);
                    }
                }
            }
        }

        StringBuilder sb = new StringBuilder();

        // HashMap iteration makes statement order arbitrary, which is fine since each primary key
        // statement is independent.
        for (String tableName : primaryKeys.keySet()) {
            Map<String, List<String>> constraints = primaryKeys.get(tableName);
            for (String constraintName : constraints.keySet()) {
                List<String> columns = constraints.get(constraintName);

                int columnCount = columns.size();

                // E.g. table orders with key orders_pkey on id gives "ALTER TABLE orders ADD
                // CONSTRAINT orders_pkey PRIMARY KEY ( id );".
                sb.append("ALTER TABLE ").append(tableName)
                        .append(" ADD ")
                        .append("CONSTRAINT ").append(constraintName).append(" PRIMARY KEY")
                        .append(" ( ");

                for (int i = 0; i < columnCount; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }

                    sb.append(columns.get(i));
                }

                sb.append(" )")                        ;
                sb.append(";");
                sb.append(LINE_SEPARATOR);
            }
        }

        File file = new File(folderPath, CREATE_PRIMARY_KEYS_FILE);
        try (BufferedWriter wr = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            wr.write(sb.toString());
        }
    }

    private void generateForeignKeys(Connection connection, final String folderPath) throws SQLException, IOException {
        StringBuilder sb = new StringBuilder();

        DatabaseMetaData md = connection.getMetaData();
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                String catalog = rs.getString("TABLE_CAT");
                String schema = rs.getString("TABLE_SCHEM");
                String tableName = rs.getString("TABLE_NAME");

                // These maps are recreated per table, so a constraint name reused in another table
                // never merges with this table's columns.
                Map<String, String> parentTables = new HashMap<>();
                Map<String, List<String>> fkColumns = new HashMap<>();
                Map<String, List<String>> referentColumns = new HashMap<>();
                try (ResultSet rs1 = md.getImportedKeys(catalog, schema, tableName)) {
                    while (rs1.next()) {
                        // getImportedKeys columns by position: 3 is the referenced table, 4 the
                        // referenced column, 8 the local column and 12 the constraint name.
                        String parentTableName = rs1.getString(3);
                        String referentColumnName = rs1.getString(4);
                        String columnName = rs1.getString(8);
                        String fkName = rs1.getString(12);

                        // Rows are grouped by constraint, so a multi-column key produces a single
                        // statement.
                        parentTables.put(fkName, parentTableName);
                        fkColumns.computeIfAbsent(fkName, k -> new ArrayList<>()).add(columnName);
                        referentColumns.computeIfAbsent(fkName, k -> new ArrayList<>()).add(referentColumnName);
                    }
                }

                for (String fkName : parentTables.keySet()) {
                    String constraintName = fkName;
                    if (constraintName.length() > CONSTRAINT_NAME_MAX_LENGTH) {
                        // "FK_" plus a 32-character hex UUID is 35 characters, within the limit;
                        // the name is random, so it differs between exports.
                        constraintName = "FK_" + UUID.randomUUID().toString().replaceAll("-", "");
                    }

                    // E.g. fk_item_order on order_id referencing orders(id) gives "ALTER TABLE
                    // items ADD CONSTRAINT fk_item_order FOREIGN KEY ( order_id ) REFERENCES
                    // orders ( id );".
                    sb.append("ALTER TABLE ").append(tableName)
                            .append(" ADD ")
                            .append("CONSTRAINT ").append(constraintName).append(" FOREIGN KEY")
                            .append(" ( ").append(String.join(", ", fkColumns.get(fkName))).append(" )")
                            .append(" REFERENCES ").append(parentTables.get(fkName))
                            .append(" ( ").append(String.join(", ", referentColumns.get(fkName))).append(" )");

                    sb.append(";");
                    sb.append(LINE_SEPARATOR);
                }
            }
        }

        File file = new File(folderPath, CREATE_FOREIGN_KEYS_FILE);
        try (BufferedWriter wr = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            wr.write(sb.toString());
        }
    }

    private void generateIndexes(Connection connection, String folderPath) throws SQLException, IOException {
        StringBuilder sb = new StringBuilder();
        Map<String, Map<String, List<String>>> indexKeys = new HashMap<>();
        // Keyed by table name plus "_" plus index name, so indexes with the same name on different
        // tables keep separate flags.
        Map<String, Boolean> uniqueIndexMap = new HashMap<>();

        DatabaseMetaData md = connection.getMetaData();
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                String catalog = rs.getString("TABLE_CAT");
                String schema = rs.getString("TABLE_SCHEM");
                String tableName = rs.getString("TABLE_NAME");

                try (ResultSet rs1 = md.getIndexInfo(catalog, schema, tableName, false, false)) {
                    while (rs1.next()) {
                        // getIndexInfo columns by position: 4 is NON_UNIQUE, 6 the index name and
                        // 9 the column name; the flag is negated to mean unique.
                        String column = rs1.getString(9);
                        String indexName = rs1.getString(6);
                        Boolean unique = !rs1.getBoolean(4);

                        uniqueIndexMap.put(tableName + "_" + indexName, unique);

                        // skip indexes, created for primary keys
                        if (indexName.endsWith("_pkey")) {
                            continue;
                        }
                        
                        Map<String, List<String>> constraintMap = indexKeys.computeIfAbsent(tableName, k -> new HashMap<>());
                        List<String> columns = constraintMap.computeIfAbsent(indexName, k -> new ArrayList<>());
                        columns.add(column);
                    }
                }
            }
        }
        
        for (String tableName : indexKeys.keySet()) {
            Map<String, List<String>> indexes = indexKeys.get(tableName);
            for (String indexName : indexes.keySet()) {
                List<String> columns = indexes.get(indexName);

                int columnCount = columns.size();

                // Every key in indexKeys was also written to uniqueIndexMap before its column was
                // added, so unboxing here always finds a value.
                boolean unique = uniqueIndexMap.get(tableName + "_" + indexName);

                // IF NOT EXISTS lets the script run when a same-named index already exists, e.g.
                // one created by an earlier partial import.
                sb.append("CREATE ")
                        .append(unique ? "UNIQUE " : "")
                        .append("INDEX IF NOT EXISTS ")
                        .append(indexName)
                        .append(" ON ").append(tableName)
                        .append(" ( ");

                for (int i = 0; i < columnCount; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }

                    sb.append(columns.get(i));
                }

                sb.append(" );");
                sb.append(LINE_SEPARATOR);
            }
        }
        
        File file = new File(folderPath, CREATE_INDEXES_FILE);
        try (BufferedWriter wr = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            wr.write(sb.toString());
        }
    }

    private void generateSequences(Connection connection, String folderPath) throws SQLException, IOException {
        StringBuilder sb = new StringBuilder();
        
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT relname FROM pg_class c WHERE c.relkind = 'S' AND c.relname NOT LIKE 'pg_%'")) {
            while (rs.next()) {
                String sequenceName = rs.getString(1);
                // A sequence cannot be a bind parameter, so its name is concatenated; last_value
                // is read straight from the sequence relation.
                try (PreparedStatement stmt2 = connection.prepareStatement("SELECT last_value FROM " + sequenceName);
                     ResultSet rs2 = stmt2.executeQuery()) {
                    if (rs2.next()) {
                        long currentValue = rs2.getLong(1);

                        StringBuilder createSequenceSql = new StringBuilder();

                        createSequenceSql.append("CREATE SEQUENCE IF NOT EXISTS ").append(sequenceName);
                        createSequenceSql.append(" ").append(";");
                        sb.append(createSequenceSql.toString());
                        sb.append(LINE_SEPARATOR);

                        StringBuilder alterSequenceSql = new StringBuilder();

                        alterSequenceSql.append("ALTER SEQUENCE ").append(sequenceName);
                        // RESTART uses the next value after the last one, e.g. last_value 41 gives
                        // RESTART WITH 42, so imported rows and new inserts do not reuse ids.
                        alterSequenceSql.append(" RESTART WITH ").append(currentValue + 1);
                        alterSequenceSql.append(" ").append(";");
                        sb.append(alterSequenceSql.toString());
                        sb.append(LINE_SEPARATOR);
                    }
                }
            }
        }
        
        File file = new File(folderPath, CREATE_SEQUENCES_FILE);
        
        try (BufferedWriter wr = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            wr.write(sb.toString());
        }
    }

    private void exportAllTablesData(final Connection connection, final String folderPath) throws SQLException, IOException {
        List<String> tables = new ArrayList<>();
        DatabaseMetaData md = connection.getMetaData();
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString(3));
            }
        }

        for (String tableName : tables) {
            // CopyManager needs the driver's own connection class, so a pooled or proxied
            // connection must support unwrap to it or this throws SQLException.
            BaseConnection unwrappedConnection = connection.unwrap(BaseConnection.class);
            CopyManager copyManager = new CopyManager(unwrappedConnection);

            // File and COPY target both use the lowercased name, matching how PostgreSQL folds
            // unquoted identifiers; importAllTablesData looks for the same file names.
            File file = new File(folderPath, tableName.toLowerCase() + ".csv");

            // FileWriter uses the platform default charset; importAllTablesData reads with
            // FileReader, the same default, so export and import agree on one machine.
            try (FileWriter wr = new FileWriter(file); BufferedWriter bwr = new BufferedWriter(wr)) {
                // The header row written here is what import's CSV HEADER option skips.
                copyManager.copyOut("COPY " + tableName.toLowerCase() + " TO STDOUT WITH CSV HEADER DELIMITER ',';", bwr);
            }
        }
    }

    private void createTables(final Connection connection, final String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_TABLES_FILE);
        runSqlScript(connection, file);
    }

    private void createPrimaryKeys(final Connection connection, final String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_PRIMARY_KEYS_FILE);
        runSqlScript(connection, file);
    }

    private void createForeignKeys(final Connection connection, final String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_FOREIGN_KEYS_FILE);
        runSqlScript(connection, file);
    }

    private void createIndexes(final Connection connection, final String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_INDEXES_FILE);
        runSqlScript(connection, file);
    }

    private void createSequences(final Connection connection, final String folderPath) throws SQLException {
        File file = new File(folderPath, CREATE_SEQUENCES_FILE);
        runSqlScript(connection, file);
    }

    /**
     * Each line is sent as its own statement, which is why every generator keeps a statement on
     * one line; IOException is wrapped so callers deal only with SQLException.
     */
    private void runSqlScript(final Connection connection, final File file) throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            try (BufferedReader br = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                String sCurrentLine;
                while ((sCurrentLine = br.readLine()) != null) {
                    stmt.execute(sCurrentLine);
                }
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
    }

    private void importAllTablesData(final Connection connection, final String folderPath) throws SQLException {
        List<String> tables = new ArrayList<>();
        DatabaseMetaData md = connection.getMetaData();
        // The table list comes from the database being imported into, i.e. the tables createTables
        // just made, and each one needs its matching CSV in the folder.
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString(3));
            }
        }

        for (String tableName : tables) {
            BaseConnection unwrappedConnection = connection.unwrap(BaseConnection.class);
            CopyManager copyManager = new CopyManager(unwrappedConnection);

            File file = new File(folderPath, tableName.toLowerCase() + ".csv");

            try (FileReader fileReader = new FileReader(file)) {
                copyManager.copyIn("COPY " + tableName.toLowerCase() + " FROM STDIN DELIMITER ',' CSV HEADER ;",
                        fileReader);
            } catch (Exception e) {
                throw new SQLException(e);
            }
        }
    }

    private StringBuilder generateCreateTable(final Connection connection, final String tableName) throws SQLException {
        // LIMIT 1 is only there to obtain column metadata cheaply; metadata is available even when
        // the table has no rows.
        try (PreparedStatement stmt = connection.prepareStatement("SELECT * FROM " + tableName + " LIMIT 1");
             ResultSet rs = stmt.executeQuery()) {

            ResultSetMetaData rsmd = rs.getMetaData();

            final int columnCount = rsmd.getColumnCount();
            StringBuilder sb = new StringBuilder();

            // CASCADE also drops foreign keys and views that depend on the table, so the script
            // can run on a database that already has the tables.
            sb.append("DROP TABLE IF EXISTS ").append(tableName).append(" CASCADE;");
            sb.append(LINE_SEPARATOR);

            if (columnCount > 0) {
                // The CREATE uses the table name reported by the result metadata for the first
                // column, while the DROP above uses the name from the catalog listing.
                sb.append("CREATE TABLE ").append(rsmd.getTableName(1)).append(" ( ");
            }

            for (int i = 1; i <= columnCount; i++) {
                if (i > 1) {
                    sb.append(", ");
                }

                String columnName = rsmd.getColumnLabel(i);
                String columnTypeName = rsmd.getColumnTypeName(i);
                int columnType = rsmd.getColumnType(i);
                final int precision = rsmd.getPrecision(i);
                final int nullable = rsmd.isNullable(i);
                final boolean autoIncrement = rsmd.isAutoIncrement(i);

                // A VARCHAR with precision 20000000 exceeds the limit and becomes text; a CLOB
                // always becomes text and VARBINARY becomes bytea.
                if (Types.CLOB == columnType || (Types.VARCHAR == columnType && MAX_VARCHAR_SIZE < precision)) {
                    columnTypeName = "text";
                } else if (Types.VARBINARY == columnType) {
                    columnTypeName = "bytea";
                }

                // An auto-increment column becomes bigserial regardless of its reported type,
                // which also creates its backing sequence.
                if (autoIncrement) {
                    columnTypeName = "bigserial";
                }

                sb.append(columnName).append(" ").append(columnTypeName);

                // Only types taking a length or precision get one, e.g. VARCHAR 255 gives "name
                // varchar(255)"; the oversized VARCHAR from above fails the VARCHAR clause and
                // stays plain text.
                if (precision != 0 && columnType != Types.BIGINT && columnType != Types.INTEGER && columnType != Types.SMALLINT && columnType != Types.REAL
                        && columnType != Types.BOOLEAN && columnType != Types.BIT
                        && columnType != Types.CLOB && (columnType != Types.VARCHAR || precision <= MAX_VARCHAR_SIZE)
                        && columnType != Types.VARBINARY && columnType != Types.BINARY
                        && columnType != Types.DATE && columnType != Types.TIME && columnType != Types.TIMESTAMP && columnType != Types.DOUBLE) {
                    sb.append("(").append(precision);
                    // Scale is added only when positive, so NUMERIC precision 10 scale 2 gives
                    // "numeric(10, 2)" and scale 0 gives "numeric(10)".
                    if ((columnType == Types.NUMERIC || columnType == Types.DECIMAL) && rsmd.getScale(i) > 0) {
                        sb.append(", ").append(rsmd.getScale(i));
                    }
                    sb.append(")");
                }

                // bigserial already implies NOT NULL, so the clause is skipped for auto-increment
                // columns.
                if (!autoIncrement && nullable == ResultSetMetaData.columnNoNulls) {
                    sb.append(" NOT NULL");
                }
            }
            sb.append(");");
            sb.append(LINE_SEPARATOR);

            return sb;
        }
    }

    private void removeExistingTables(final Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(
                "SELECT tablename FROM pg_tables WHERE tablename NOT LIKE 'pg_%' AND tablename NOT LIKE 'sql_%'")) {
            while (rs.next()) {
                String tableName = rs.getString(1);

                // CASCADE removes dependent foreign keys and views, so drop order between related
                // tables does not matter.
                try (PreparedStatement stmt2 = connection.prepareStatement("DROP TABLE " + tableName + " CASCADE")) {
                    stmt2.execute();
                }
            }
        }
    }

    private void removeExistingSequences(final Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT relname FROM pg_class c WHERE c.relkind = 'S' AND c.relname NOT LIKE 'pg_%'")) {
            while (rs.next()) {
                String sequenceName = rs.getString(1);

                // Runs after removeExistingTables, so sequences owned by dropped bigserial columns
                // are already gone and only free-standing ones remain to be found.
                try (PreparedStatement stmt2 = connection.prepareStatement("DROP SEQUENCE " + sequenceName)) {
                    stmt2.execute();
                }
            }
        }
    }

    private void removeExistingIndexes(final Connection connection) throws SQLException {
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT relname FROM pg_class c WHERE c.relkind = 'i' AND c.relname NOT LIKE '%_pkey%' AND c.relname NOT LIKE 'pg_%'")) {
            while (rs.next()) {
                String indexName = rs.getString(1);

                try (PreparedStatement stmt2 = connection.prepareStatement("DROP INDEX " + indexName)) {
                    stmt2.execute();
                }
            }
        }
    }

    private int getVersion(String versionString) {
        // The pattern is compiled on each call; only the first digit run counts, so "PostgreSQL
        // 14.2" yields 14.
        Pattern p = Pattern.compile(VERSION_REGEX);
        Matcher m = p.matcher(versionString);
        if (m.find()) {
            String version = m.group(1);
            return Integer.parseInt(version);
        }
        // Zero makes checkSupportedVersion treat an unparsable version string as unsupported.
        return 0;
    }

    @Override
    public void saveDatabaseSettings(String jdbcUrl, String databasePath, String user, String password)
            throws ExternalDatabaseServiceException {
        try {
            // The driver class and dialect are fixed for PostgreSQL; only URL, path and
            // credentials come from the caller.
            databaseManagementService.overwriteDatabaseSettings(
                    new OverwriteDatabaseSettingsRequest("org.postgresql.Driver", "org.hibernate.dialect.PostgreSQL82Dialect", jdbcUrl,
                            databasePath, user, password));
        } catch (Throwable t) {
            // Any Throwable, including Errors, is wrapped so callers see a single checked
            // exception type.
            throw new ExternalDatabaseServiceException(t);
        }
    }

    @Override
	public SwitchDatabaseState getSwitchDatabaseState() {
		throw new RuntimeException("Not supported!");
	}

	@Override
	public void switchDatabase(SwitchDatabaseRequest request) throws ExternalDatabaseServiceException {
		throw new RuntimeException("Not supported!");
	}

	@Override
	public void migrateDatabase(MigrateDatabaseRequest request) throws ExternalDatabaseServiceException {
		throw new RuntimeException("Not supported!");
	}
    
    /**
     * Both casts must succeed; the transaction manager is switched first, then the dynamic
     * factory's target, so both point at the same PostgreSQL factory.
     */
    @Override
    public void switchSessionFactory() {
        ((HibernateTransactionManager)transactionManager).setSessionFactory(postgreSQLSessionFactory);
        ((DynamicSessionFactory)sessionFactory).setTargetSessionFactory(postgreSQLSessionFactory);
    }
    
    private String decodeValue(final String value) {
		try {
			// Decodes as UTF-8, turning '+' into a space, e.g. "a+b%2Fc" becomes "a b/c".
			return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			// The Java platform guarantees UTF-8, so this branch is not expected to run; it logs
			// and returns an empty string instead of throwing.
			alerter.error(e);
			return "";
		}
	}

    // doubles embedded quotes so the name stays a single quoted identifier
    private static String escapeIdentifier(final String identifier) {
        // E.g. my"db becomes my""db, which callers wrap in quotes as "my""db".
        return identifier == null ? null : identifier.replace("\"", "\"\"");
    }
}
