/*
 * Moves the embedded H2 database, and in multitenancy mode each tenant's H2 database, into
 * PostgreSQL and then switches the application to it. run checks and marks the shared
 * SwitchDatabaseState under LOCK and queues runMigrateDatabase as a background task. That task
 * stops activities, takes a self backup, disables tenants, copies everything, switches the session
 * factory and re-enables tenants, restoring the old settings if any step throws. Each database is
 * copied by the same five steps in a fixed order: tables with their data, primary keys, foreign
 * keys, indexes, then sequences. Table data travels through CSV files that H2's CSVWRITE writes to
 * a local dump folder and PostgreSQL's COPY reads back.
 */
package com.company.product.services.externaldatabase.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.externaldatabase.core.ExternalDatabaseServiceException;
import com.company.product.services.externaldatabase.core.call.MigrateDatabaseRequest;
import com.company.product.services.externaldatabase.core.dto.SwitchDatabaseState;
import com.company.product.services.externaldatabase.core.event.DatabaseMigrateFailedEvent;
import com.company.product.services.externaldatabase.core.event.DatabaseMigrateFinishedEvent;
import com.company.product.services.externaldatabase.core.integration.DatabaseTypeServiceIntegration;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.call.OverwriteDatabaseSettingsRequest;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.springframework.stereotype.Component;

@Component
public class MigrateH2ToPostgreSQLOperation extends AbstractExternalDatabaseOperation {
    /**
     * 10 * 1024 * 1024 = 10,485,760, which is also the largest length PostgreSQL accepts for
     * varchar(n); createTable turns VARCHAR columns longer than this into TEXT with no length.
     */
    private static final int MAX_VARCHAR_SIZE = 10 * 1024 * 1024;
    /**
     * Pause in milliseconds between re-enabling the master tenant and the self backup that follows
     * a non-multitenant migration.
     */
    private static final int SELF_BACKUP_AFTER_TENANT_ENABLED_DELAY = 10 * 1000;/*10sec.*/
    private static final String CSV_FILE_EXTENSION = ".csv";
    /**
     * Any table, foreign key parent table or sequence whose lower-cased name contains this marker
     * is left out of every migration step.
     */
    private static final String SKIP_ENTITY_INCLUDES = "_copy_";

    /**
     * Returns once the task is queued; the migration runs later on the task executor, and callers
     * follow it through the state's progress listener and its final SUCCEEDED or FAILED value.
     */
    public void run(MigrateDatabaseRequest request) throws ExternalDatabaseServiceException {
        // Check and update happen under one lock, so two calls cannot both see a non-running state
        // and start two migrations.
        synchronized (LOCK) {
            SwitchDatabaseState state = stateHolder.get();
            if (state == null) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.migrate.no.state"));
            }
            // A state left at SUCCEEDED or FAILED by an earlier run is reused; only a RUNNING one
            // is refused.
            if (SwitchDatabaseState.STATE.RUNNING.equals(state.getState())) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.migrate.running"));
            }
            ProgressListener progressListener = ProgressListener.create(0, 100, null);
            // Clearing the failure reason keeps a message from an earlier failed run from showing
            // against this one.
            state.setType(SwitchDatabaseState.TYPE.MIGRATE).setState(SwitchDatabaseState.STATE.RUNNING).setFailureReason(null).setProgressListener(progressListener);
        }
        // The task runs as the master system account.
        taskExecutorService.queue(Lang.get("services.externaldatabase.migrate.task.name"), BasicAccountInfo.createMasterSystem(), factory -> {
            synchronized (LOCK) {
                SwitchDatabaseState state = stateHolder.get();
                // The request gets the state's listener inside the task, so every later report in
                // runMigrateDatabase moves the same progress the state exposes.
                state.getProgressListener().report(5);
                request.setProgressListener(state.getProgressListener());
            }
            try {
                // An interrupt only ends this wait early; the exception is swallowed and the
                // migration still runs.
                Thread.sleep(15000);//15 sec.
            } catch (InterruptedException e) {
            }
            runMigrateDatabase(request);
        });
    }

    /**
     * Never throws: any failure is logged, raised as a DatabaseMigrateFailedEvent and recorded,
     * and the finally block always leaves the state at SUCCEEDED or FAILED, so a later run is
     * accepted.
     */
    private void runMigrateDatabase(MigrateDatabaseRequest request) {
        String failureReason = null;
        try {
            DateTime startTime = DatetimeUtils.getCurrentDatetime();
            alerter.l7info("services.externaldatabase.migrate.start", MultitenancyInfoService.getTenantIdentifier());
            request.getProgressListener().report(30);
            // Read once at the start; it decides whether the per-tenant loop runs and which
            // progress values are reported.
            boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
            // try to stop all running activities
            boolean isStoppedAll = stopAllActivities();
            // Failures here and at the first backup are thrown before any tenant is disabled, so
            // they skip the rollback block below.
            if (!isStoppedAll) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.migrate.cannot.stop.all.activities"));
            }
            // try to create backup
            boolean isSelfBackupSucceeded = selfBackupService.checkAndRunSelfBackup();
            if (!isSelfBackupSucceeded) {
                throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.migrate.selfbackup.failed.before"));
            }
            // The same host, port and credentials serve the master database and, under a derived
            // name, every tenant database.
            String url = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), request.getDatabaseName());

            // Settings of the master database "0" before the switch; they are both the copy source
            // and what the rollback restores.
            DatabaseConfiguration dc = databaseManagementService.getConfigurationFor("0", true);

            // tids holds all tenants, and all are migrated; enabledTenantIds holds only those
            // enabled now and is copied to a list before the disable, so only they are re-enabled
            // afterwards, on success or failure.
            Set<String> tids = multitenancyInfoService.getTenants().keySet();
            Set<String> enabledTenantIds = multitenancyInfoService.getEnabledLocalAndRemoteTenants().keySet();
            List<String> enabledTenantIdsConverted = new ArrayList<>(enabledTenantIds);
            // failOnError true makes the disable stop at the first tenant that fails, which lands
            // in the catch below.
            SetEnabledStateRequest setEnabledRequest = new SetEnabledStateRequest().
                    setEnable(false).
                    setFailOnError(true).
                    setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
            try {
                // Inside the rollback block, so tenants disabled before a failing one are enabled again.
                multitenancyService.setEnabledState(setEnabledRequest);
                multitenancyService.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                // migrate data

                DatabaseTypeServiceIntegration integration = integrationLocatorService.getIntegrations(DatabaseTypeServiceIntegration.class).get(request.getType());
                // Stores the PostgreSQL target settings before any data is copied; the catch block
                // puts back dc if a later step fails.
                integration.saveDatabaseSettings(url, "", request.getUsername(), request.getPassword());
                request.getProgressListener().report(35);
                // Empties the CSV folder that migrateTable writes to, before the first export and
                // again after the last.
                clearDumpFolder();

                // Source is the H2 database described by dc, target the new PostgreSQL database;
                // both connections are closed before the tenant loop opens its own.
                try (Connection sourceConnection = DriverManager.getConnection(dc.getUrl(), dc.getUser(), dc.getPassword()); Connection targetConnection = DriverManager.getConnection(url, request.getUsername(), request.getPassword())) {
                    // Tables must exist before keys and indexes can be added to them; without
                    // multitenancy the steps report 45, 55, 65, 75 and 85.
                    migrateTables(sourceConnection, targetConnection);
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(45);
                    }
                    migratePrimaryKeys(sourceConnection, targetConnection);
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(55);
                    }
                    migrateForeignKeys(sourceConnection, targetConnection);
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(65);
                    }
                    migrateIndexes(sourceConnection, targetConnection);
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(75);
                    }
                    migrateSequences(sourceConnection, targetConnection);
                    if (!multitenancyModeEnabled) {
                        request.getProgressListener().report(85);
                    } else {
                        // With tenants the master copy reports only 38, leaving 40 to 90 for the
                        // tenant loop.
                        request.getProgressListener().report(38);
                    }
                }
                if (multitenancyModeEnabled) {
                    int start = 40;
                    int stop = 90;
                    int range = stop - start;
                    int tenantNumber = tids.size();
                    // Spreads 50 points over the tenants: 5 tenants give a jump of 50 / 5 = 10 and
                    // reports of 40, 50, 60, 70, 80; with no tenants the divisor becomes 1 and the
                    // loop never runs.
                    int jump = range / (tenantNumber == 0 ? 1 : tenantNumber);
                    // More tenants than points would make the jump 0, so it becomes tenants / 50 +
                    // 1: 120 tenants give 3, and the Math.min below keeps reports from passing 90.
                    if (tenantNumber > range) {
                        jump = (tenantNumber / range) + 1;
                    }

                    // Writes the settings captured in dc back before the per-tenant configurations
                    // are read; the target settings are saved again after the loop.
                    databaseManagementService.overwriteDatabaseSettings(new OverwriteDatabaseSettingsRequest(dc.getDriverClass(), dc.getDialect(), dc.getUrl(), dc.getDatabasePath(), dc.getUser(), dc.getPassword()));
                    for (String tid : tids) {
                        alerter.l7info("services.externaldatabase.migrate.start", tid);
                        DatabaseConfiguration dcTenant = databaseManagementService.getConfigurationFor(tid, false);
                        // Each tenant gets its own target database named after the requested one:
                        // database "prod" and tenant "a1-b2" give "prod_a1_b2".
                        String tenantDatabaseName = request.getDatabaseName() + "_" + tid.replaceAll("-", "_");
                        String urlTenant = buildDatabaseUrl(request.getType(), request.getHost(), request.getPort(), tenantDatabaseName);
                        // A failure in any tenant leaves the loop at once and reaches the rollback
                        // catch.
                        try (Connection sourceConnection = DriverManager.getConnection(dcTenant.getUrl(), dcTenant.getUser(), dcTenant.getPassword()); Connection targetConnection = DriverManager.getConnection(urlTenant, request.getUsername(), request.getPassword())) {
                            migrateTables(sourceConnection, targetConnection);
                            migratePrimaryKeys(sourceConnection, targetConnection);
                            migrateForeignKeys(sourceConnection, targetConnection);
                            migrateIndexes(sourceConnection, targetConnection);
                            migrateSequences(sourceConnection, targetConnection);
                        }
                        // Reported after the tenant finishes, so the first tenant reports 40.
                        request.getProgressListener().report(Math.min(start, stop));
                        start += jump;
                    }
                    // save the master database settings again
                    integration.saveDatabaseSettings(url, "", request.getUsername(), request.getPassword());
                }

                request.getProgressListener().report(90);
                clearDumpFolder();
                // Runs only after every database has been copied.
                integration.switchSessionFactory();
                // re-enable the master tenant
                multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                // wait on purpose
                Thread.sleep(SELF_BACKUP_AFTER_TENANT_ENABLED_DELAY);
                // run self backup if this is not a multitenancy mode
                if (!multitenancyModeEnabled) {
                    // A failure here comes after the session factory switch, yet the catch still
                    // restores the settings in dc and re-enables the tenants.
                    isSelfBackupSucceeded = selfBackupService.checkAndRunSelfBackup();
                    if (!isSelfBackupSucceeded) {
                        throw new ExternalDatabaseServiceException(Lang.get("services.externaldatabase.migrate.selfbackup.failed.after"));
                    }
                }

                // re-enable tenants
                setEnabledRequest = new SetEnabledStateRequest().
                        setEnable(true).
                        setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH).
                        setTargetTenantUuids(enabledTenantIdsConverted).
                        setFailOnError(false);
                // failOnError is false here, unlike the disable request, so a tenant that fails to
                // enable does not stop the others from being enabled.
                multitenancyService.setEnabledState(setEnabledRequest);
                multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
            } catch (Exception e) {
                // restore the database settings
                restoreDatabaseSettings(dc);
                // re-enable the master tenant
                multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);
                // re-enable tenants
                setEnabledRequest = new SetEnabledStateRequest().
                        setEnable(true).
                        setReason(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH).
                        setTargetTenantUuids(enabledTenantIdsConverted).
                        setFailOnError(false);
                multitenancyService.setEnabledState(setEnabledRequest);
                multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.SWITCH);

                // Rethrown so the outer catch records the failure and the state ends FAILED.
                throw e;
            }
            // Duration is reported in whole seconds from startTime to now.
            alerter.l7info("services.externaldatabase.migrate.done",MultitenancyInfoService.getTenantIdentifier(), Seconds.secondsBetween(startTime, DatetimeUtils.getCurrentDatetime()).getSeconds());
            request.getProgressListener().report(100);
            alerter.eventInfo(EventConstants.SOURCE.EXTERNAL_DATABASE,new DatabaseMigrateFinishedEvent(multitenancyInfoService.getTenantInfo().getName()));
        } catch (Exception e) {
            alerter.error(e);
            // A non-null failureReason is what makes the finally block record FAILED instead of
            // SUCCEEDED.
            failureReason = Utils.getDescription(e);
            alerter.alarmError(EventConstants.SOURCE.EXTERNAL_DATABASE, new DatabaseMigrateFailedEvent(failureReason));
        } finally {
            synchronized (LOCK) {
                SwitchDatabaseState state = stateHolder.get();
                // Runs on every exit path, so the state never stays RUNNING after the task ends.
                state.setState(failureReason == null ? SwitchDatabaseState.STATE.SUCCEEDED : SwitchDatabaseState.STATE.FAILED).setFailureReason(failureReason);
            }
        }
    }

    /**
     * Collects every table name and closes the metadata result set first, then migrates each table
     * with its own statements, skipping names that contain the marker.
     */
    private void migrateTables(Connection sourceConnection, Connection targetConnection) throws SQLException, IOException {
        List<String> tables = new ArrayList<>();
        DatabaseMetaData md = sourceConnection.getMetaData();
        try (ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"})) {
            while (rs.next()) {
                // Column 3 of getTables is TABLE_NAME.
                tables.add(rs.getString(3));
            }
        }
        for (String tableName : tables) {
            if (tableName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                continue;
            }
            migrateTable(sourceConnection, targetConnection, tableName);
        }

    }

    /**
     * Replaces the target table through createTable, then exports the H2 rows to a CSV file and
     * streams that file into the new table with COPY; running it again over the same target starts
     * the table fresh.
     */
    private void migrateTable(Connection sourceConnection, Connection targetConnection, String tableName) throws SQLException, IOException {
        // create table scripts
        createTable(sourceConnection, targetConnection, tableName);
        // build columns that will be imported
        StringBuilder importColumns = new StringBuilder();
        StringBuilder exportColumns = new StringBuilder();
        String path = "externaldbdump";
        // The dump folder is resolved against the working directory; backslashes become forward
        // slashes for the SQL string literal given to CSVWRITE, so C:\app\externaldbdump\ becomes
        // C:/app/externaldbdump/.
        String folderPath = (new File(path).getAbsolutePath()) + File.separator;
        String exportFolderPath = folderPath.replaceAll("\\\\", "/");
        try (Statement stmt = sourceConnection.createStatement()) {
            // Only the result metadata is used, so one row is enough.
            String sql = "SELECT * FROM " + tableName + " LIMIT 1";
            ResultSet rs = stmt.executeQuery(sql);
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            // importColumns becomes "table ( a, b )" and exportColumns "a, b" in the same column
            // order, which is how each CSV column lands in the matching target column.
            importColumns.append(tableName).append(" ( ");
            for (int i = 1; i <= columnCount; i++) {
                if (i > 1) {
                    importColumns.append(", ");
                    exportColumns.append(", ");
                }
                String columnName = rsmd.getColumnLabel(i);
                int columnType = rsmd.getColumnType(i);
                importColumns.append(columnName);
                if (Types.VARBINARY == columnType || Types.BLOB == columnType) {
                    // Binary values are exported as text prefixed with \x, the marker of
                    // PostgreSQL's hex bytea input; nulls stay null so the CSV cell is empty,
                    // which COPY CSV reads as NULL. Quotes are doubled because this text sits
                    // inside the quoted query passed to CSVWRITE.
                    exportColumns.append("(case when ").append(columnName).append(" is null then null else concat(''\\x'',").append(columnName).append(")  end) as ").append(columnName);
                } else {
                    exportColumns.append(columnName);
                }
            }
            importColumns.append(" ) ");
            // CSVWRITE writes a header row of column names, which the COPY below skips with
            // HEADER; the file name is the lower-cased table name, so USERS becomes users.csv.
            String exportTable = "CALL CSVWRITE('" + exportFolderPath + tableName.toLowerCase() + CSV_FILE_EXTENSION + "', 'select " + exportColumns + " from " + tableName + "', 'charset=UTF-8')";
            stmt.executeUpdate(exportTable);
        }

        // The target connection must be the PostgreSQL driver's own connection class; another
        // implementation fails this cast.
        CopyManager copyManager = new CopyManager((BaseConnection) targetConnection);
        // Java reads the file from folderPath, the same folder H2 wrote to under its
        // slash-converted name.
        try (Reader fileReader = new InputStreamReader(new FileInputStream(folderPath + tableName.toLowerCase() + CSV_FILE_EXTENSION), StandardCharsets.UTF_8)) {
            copyManager.copyIn("COPY " + importColumns + " FROM STDIN DELIMITER ',' CSV HEADER ;", fileReader);
        }
    }

    /**
     * Builds a PostgreSQL CREATE TABLE from the H2 result metadata and runs it on the target after
     * dropping any old table; a table with a sequence-backed column first gets a matching sequence
     * set past its highest value.
     */
    private void createTable(Connection sourceConnection, Connection targetConnection, String tableName) throws SQLException {
        // get the name of serial column and create sequence
        String serialColumn = null;
        String serialSequence = null;
        long serialCurrent = 1;
        try (Statement stmt = sourceConnection.createStatement()) {
            try (ResultSet rs = stmt.executeQuery("SELECT b.COLUMN_NAME, b.SEQUENCE_NAME, a.CURRENT_VALUE FROM INFORMATION_SCHEMA.SEQUENCES a, INFORMATION_SCHEMA.COLUMNS b"
                    + " where a.sequence_name = b.sequence_name AND b.TABLE_NAME = '" + tableName + "'")) {
                // Only the first matching row is used, so at most one serial column per table;
                // table USERS with column ID gives sequence users_id_seq.
                if (rs.next()) {
                    serialColumn = rs.getString(1);
                    serialSequence = tableName.toLowerCase() + "_" + serialColumn.toLowerCase() + "_seq";
                }
            }
        }
        // start the sequence after the highest value present in the table
        if (serialColumn != null) {
            try (Statement stmt = sourceConnection.createStatement()) {
                try (ResultSet rs = stmt.executeQuery("SELECT MAX(" + serialColumn + ") FROM " + tableName)) {
                    if (rs.next()) {
                        // MAX over an empty table is NULL, and getLong returns 0 for it, so the
                        // sequence starts at 1. A highest id of 41 gives 42.
                        serialCurrent = rs.getLong(1) + 1;
                    }
                }
            }
        }

        // Only the metadata is read, so one row is enough.
        String sql = "SELECT TOP 1 * FROM " + tableName;
        PreparedStatement stmt = sourceConnection.prepareStatement(sql);
        ResultSet rs = stmt.executeQuery();
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();

        StringBuilder sb = new StringBuilder();
        if (columnCount > 0) {
            // The name comes from the metadata of column 1, not from the tableName argument.
            sb.append("CREATE TABLE ").append(rsmd.getTableName(1)).append(" ( ");
        }
        for (int i = 1; i <= columnCount; i++) {
            if (i > 1) {
                sb.append(", ");
            }
            String columnName = rsmd.getColumnLabel(i);
            String columnTypeName = rsmd.getColumnTypeName(i);
            int columnType = rsmd.getColumnType(i);
            int precision = rsmd.getPrecision(i);
            // CLOB and over-long VARCHAR become TEXT, binary types BYTEA and DOUBLE becomes DOUBLE
            // PRECISION; every other type keeps H2's own type name.
            if (Types.CLOB == columnType || (Types.VARCHAR == columnType && precision > MAX_VARCHAR_SIZE)) {
                columnTypeName = "TEXT";
            } else if (Types.VARBINARY == columnType || Types.BLOB == columnType) {
                columnTypeName = "BYTEA";
            } else if (Types.DOUBLE == columnType) {
                columnTypeName = "DOUBLE PRECISION";
            }
            sb.append(columnName).append(" ").append(columnTypeName);
            // no length modifier for types that do not take one in PostgreSQL
            if (precision != 0
                    && columnType != Types.BIGINT
                    && columnType != Types.INTEGER
                    && columnType != Types.BOOLEAN
                    && columnType != Types.CLOB
                    && columnType != Types.DOUBLE
                    && !(Types.VARCHAR == columnType && precision > MAX_VARCHAR_SIZE)
                    && columnType != Types.VARBINARY
                    && columnType != Types.BLOB
            ) {
                // VARCHAR of precision 255 gives VARCHAR(255); DECIMAL with precision 10 and scale
                // 2 gives DECIMAL(10, 2), and with scale 0 just DECIMAL(10).
                sb.append("(").append(precision);
                if ((columnType == Types.DECIMAL || columnType == Types.NUMERIC) && rsmd.getScale(i) > 0) {
                    sb.append(", ").append(rsmd.getScale(i));
                }
                sb.append(")");
            }
            if (columnName.equalsIgnoreCase(serialColumn)) {
                // PostgreSQL resolves the sequence name inside nextval when the table is created,
                // which is why the sequence is created below before the table.
                sb.append(" DEFAULT nextval(\'").append(serialSequence).append("\')");
            }
        }
        rs.close();
        stmt.close();
        sb.append(" ) ;");
        // create new  autoincreasing sequence
        if (serialSequence != null) {
            StringBuilder dropSequenceSql = new StringBuilder();
            // CASCADE also removes column defaults that still use an old sequence of this name.
            dropSequenceSql.append("DROP SEQUENCE IF EXISTS ").append(serialSequence).append(" CASCADE ;");
            alerter.info(dropSequenceSql.toString());
            stmt = targetConnection.prepareStatement(dropSequenceSql.toString());
            stmt.executeUpdate();
            stmt.close();
            StringBuilder createSequenceSql = new StringBuilder();
            createSequenceSql.append("CREATE SEQUENCE ").append(serialSequence).append(" ;");
            alerter.info(createSequenceSql.toString());
            stmt = targetConnection.prepareStatement(createSequenceSql.toString());
            stmt.executeUpdate();
            stmt.close();
            StringBuilder alterSequenceSql = new StringBuilder();
            // Restarting at serialCurrent makes the next nextval return one more than the highest
            // copied id.
            alterSequenceSql.append("ALTER SEQUENCE ").append(serialSequence).append(" RESTART WITH ").append(serialCurrent).append(" ;");
            alerter.info(alterSequenceSql.toString());
            stmt = targetConnection.prepareStatement(alterSequenceSql.toString());
            stmt.executeUpdate();
            stmt.close();
        }

        StringBuilder dropTableSql = new StringBuilder();
        // CASCADE also drops foreign keys of other target tables that point at this one;
        // migrateForeignKeys adds keys only after all tables are copied.
        dropTableSql.append("DROP TABLE IF EXISTS ").append(tableName).append(" CASCADE ;");
        alerter.info(dropTableSql.toString());
        stmt = targetConnection.prepareStatement(dropTableSql.toString());
        stmt.executeUpdate();
        stmt.close();
        alerter.info(sb.toString());
        stmt = targetConnection.prepareStatement(sb.toString());
        stmt.executeUpdate();
        stmt.close();
    }

    /**
     * Groups primary key columns by table and constraint name, then adds one ALTER TABLE ...
     * PRIMARY KEY per group to the target under H2's constraint name.
     */
    private void migratePrimaryKeys(Connection sourceConnection, Connection targetConnection) throws SQLException {
        Map<String, Map<String, List<String>>> primaryKeys = new HashMap<>();
        DatabaseMetaData md = sourceConnection.getMetaData();
        ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"});
        while (rs.next()) {
            String tableName = rs.getString(3);
            if (tableName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                continue;
            }
            try (ResultSet rs1 = md.getPrimaryKeys(null, null, tableName)) {
                while (rs1.next()) {
                    // In getPrimaryKeys, column 4 is COLUMN_NAME and column 6 is PK_NAME.
                    String columnName = rs1.getString(4);
                    String constraintName = rs1.getString(6);
                    // A composite key lists its columns in the order the metadata returns them.
                    Map<String, List<String>> constraintMap = primaryKeys.computeIfAbsent(tableName, k -> new HashMap<>());
                    List<String> columns = constraintMap.computeIfAbsent(constraintName, k -> new ArrayList<>());
                    columns.add(columnName);
                }
            }
        }
        rs.close();
        // HashMap order across tables is arbitrary, which does not matter because primary keys do
        // not depend on one another.
        for (Entry<String, Map<String, List<String>>> entrySet : primaryKeys.entrySet()) {
            String tableName = entrySet.getKey();
            Map<String, List<String>> constraints = entrySet.getValue();
            for (Entry<String, List<String>> entryConst : constraints.entrySet()) {
                String constraintName = entryConst.getKey();
                List<String> columns = entryConst.getValue();
                int columnCount = columns.size();
                StringBuilder sb = new StringBuilder();
                sb.append("ALTER TABLE ").append(tableName).append(" ADD CONSTRAINT ").append(constraintName).append(" PRIMARY KEY ( ");
                for (int i = 0; i < columnCount; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(columns.get(i));
                }
                sb.append(" ) ;");
                alerter.info(sb.toString());
                try (PreparedStatement stmt = targetConnection.prepareStatement(sb.toString())) {
                    stmt.executeUpdate();
                }

            }
        }
    }

    /**
     * Copies each foreign key from source metadata: 3 and 4 are the parent table and column, 7 and
     * 8 the child table and column, 12 the key name. Rows sharing a key name become one
     * constraint over all their columns. This runs after migratePrimaryKeys because PostgreSQL needs the
     * referenced columns to carry a primary key or unique constraint.
     */
    private void migrateForeignKeys(Connection sourceConnection, Connection targetConnection) throws SQLException {
        DatabaseMetaData md = sourceConnection.getMetaData();
        ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"});
        while (rs.next()) {
            String name = rs.getString(3);
            if (name.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                continue;
            }
            // A fresh map per child table; LinkedHashMap keeps metadata row order, so the child
            // and parent column lists of a composite key stay paired by position.
            Map<String, String[]> foreignKeys = new LinkedHashMap<>();
            try (ResultSet rs1 = md.getImportedKeys(null, null, name)) {
                while (rs1.next()) {
                    String parentTableName = rs1.getString(3);
                    // A parent table with the marker was never created, so a key pointing at it
                    // cannot be added.
                    if (parentTableName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                        continue;
                    }
                    String referentColumnName = rs1.getString(4);
                    String tableName = rs1.getString(7);
                    String columnName = rs1.getString(8);
                    String constraintName = rs1.getString(12);
                    String[] key = foreignKeys.get(constraintName);
                    if (key == null) {
                        foreignKeys.put(constraintName, new String[]{tableName, columnName, parentTableName, referentColumnName});
                    } else {
                        // Two rows of one key name give child columns "A_ID, B_ID" against parent
                        // columns "ID, SUB".
                        key[1] += ", " + columnName;
                        key[3] += ", " + referentColumnName;
                    }
                }
            }
            for (Entry<String, String[]> entry : foreignKeys.entrySet()) {
                String constraintName = entry.getKey();
                String[] key = entry.getValue();

                StringBuilder sb = new StringBuilder();
                // PostgreSQL names are limited to 63 characters
                if (constraintName.length() > 63) {
                    // The replacement is "FK_" plus 32 hex digits, 35 characters; it is random, so
                    // it differs on every run.
                    constraintName = "FK_" + UUID.randomUUID().toString().replaceAll("-", "");
                }
                sb.append("ALTER TABLE ").append(key[0]).append(" ADD CONSTRAINT ").append(constraintName).append(" FOREIGN KEY ( ").append(key[1]).append(" ) REFERENCES ").append(key[2]).append(" ( ").append(key[3]).append(" ) ;");
                alerter.info(sb.toString());
                try (PreparedStatement stmt = targetConnection.prepareStatement(sb.toString())) {
                    stmt.executeUpdate();
                }
            }
        }
        rs.close();
    }

    /**
     * Gathers non-key indexes with their columns and uniqueness per table, then creates each on
     * the target under its H2 name.
     */
    private void migrateIndexes(Connection sourceConnection, Connection targetConnection) throws SQLException {
        Map<String, Map<String, List<String>>> indexKeys = new HashMap<>();
        Map<String, Boolean> uniqueIndexMap = new HashMap<>();
        DatabaseMetaData md = sourceConnection.getMetaData();
        ResultSet rs = md.getTables(null, null, "%", new String[]{"TABLE"});
        while (rs.next()) {
            String tableName = rs.getString(3);
            if (tableName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                continue;
            }
            // Passing unique false asks for all indexes, not only unique ones; column 4 is
            // NON_UNIQUE, hence the negation, 6 is INDEX_NAME and 9 COLUMN_NAME.
            try (ResultSet rs1 = md.getIndexInfo(null, null, tableName, false, false)) {
                while (rs1.next()) {
                    String column = rs1.getString(9);
                    String indexName = rs1.getString(6);
                    Boolean unique = !rs1.getBoolean(4);
                    // Keyed by table and index name; each row of one index writes the same value.
                    uniqueIndexMap.put(tableName + "_" + indexName, unique);
                    // indexes of foreign and primary keys are skipped
                    if (!indexName.startsWith("FK") && !indexName.startsWith("PRIMARY_KEY")) {
                        Map<String, List<String>> constraintMap = indexKeys.computeIfAbsent(tableName, k -> new HashMap<>());
                        List<String> columns = constraintMap.computeIfAbsent(indexName, k -> new ArrayList<>());
                        columns.add(column);
                    }
                }
            }
        }
        rs.close();
        for (Entry<String, Map<String, List<String>>> entrySet : indexKeys.entrySet()) {
            String tableName = entrySet.getKey();
            Map<String, List<String>> indexes = entrySet.getValue();
            for (Entry<String, List<String>> entryConst : indexes.entrySet()) {
                String indexName = entryConst.getKey();
                List<String> columns = entryConst.getValue();
                int columnCount = columns.size();
                // Unboxing here always finds a value, because every index kept above also had its
                // entry put into uniqueIndexMap.
                boolean unique = uniqueIndexMap.get(tableName + "_" + indexName);
                StringBuilder sb = new StringBuilder();
                sb.append("CREATE ").append(unique ? "UNIQUE INDEX " : "INDEX ").append(indexName).append(" ON ").append(tableName).append(" ( ");
                for (int i = 0; i < columnCount; i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(columns.get(i));
                }
                sb.append(" ) ;");
                alerter.info(sb.toString());
                try (PreparedStatement stmt = targetConnection.prepareStatement(sb.toString())) {
                    stmt.executeUpdate();
                }
            }
        }
    }

    /**
     * Recreates each sequence with is_generated = false, starting after its current value in H2.
     * Existing target sequences with the same name are dropped first.
     */
    private void migrateSequences(Connection sourceConnection, Connection targetConnection) throws SQLException {
        // create other intended sequences.
        try (Statement stmt = sourceConnection.createStatement()) {
            // The filter leaves out sequences that H2 marks as generated; the sequence linked to a
            // serial column is handled by createTable instead.
            try (ResultSet rs = stmt.executeQuery("SELECT sequence_name, current_value FROM information_schema.sequences WHERE is_generated = false")) {
                while (rs.next()) {
                    String sequenceName = rs.getString(1);
                    long currentValue = rs.getLong(2);

                    if (sequenceName.toLowerCase().contains(SKIP_ENTITY_INCLUDES)) {
                        continue;
                    }
                    StringBuilder dropSequenceSql = new StringBuilder();
                    dropSequenceSql.append("DROP SEQUENCE IF EXISTS ").append(sequenceName).append(" CASCADE ;");
                    try (Statement updateStmt = targetConnection.createStatement()) {
                        alerter.info(dropSequenceSql.toString());
                        updateStmt.executeUpdate(dropSequenceSql.toString());

                        StringBuilder createSequenceSql = new StringBuilder();
                        createSequenceSql.append("CREATE SEQUENCE ").append(sequenceName).append(" ;");
                        alerter.info(createSequenceSql.toString());
                        updateStmt.executeUpdate(createSequenceSql.toString());

                        StringBuilder alterSequenceSql = new StringBuilder();
                        // A current value of 100 makes the target sequence hand out 101 next.
                        alterSequenceSql.append("ALTER SEQUENCE ").append(sequenceName).append(" RESTART WITH ").append(currentValue + 1).append(" ;");
                        alerter.info(alterSequenceSql.toString());
                        updateStmt.executeUpdate(alterSequenceSql.toString());
                    }
                }
            }
        }
    }
}
