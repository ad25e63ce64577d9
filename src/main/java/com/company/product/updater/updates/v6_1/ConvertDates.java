/*
 * Liquibase custom change that turns paired date columns into epoch-millisecond bigint columns.
 * For each table and column listed by prepareTablesMap, execute adds a column with a Temp suffix
 * and fills it from two sources: the date text in the column and the zone ID in its Tz-suffixed
 * companion. It then drops both originals and renames the temp column to the original name. All
 * steps share the one JDBC connection and must run in this order, because the fill reads the
 * columns that the drops remove and the rename needs the original name to be free.
 */
package com.company.product.updater.updates.v6_1;

import com.company.product.updater.updates.v6_0.AbstractCustom6_0TaskChange;
import com.ibm.icu.text.MessageFormat;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ConvertDates extends AbstractCustom6_0TaskChange {

    /**
     * Table names are kept as constants; they are used only as map keys in prepareTablesMap.
     */
    private static final String TABLE_AMAZON_EC2_INSTANCE = "AmazonEc2Instance";
    private static final String TABLE_AMAZON_EC2_INSTANCE_STATE_INFO = "AmazonEc2InstanceStateInfo";

    @Override
    public void execute (Database database) throws CustomChangeException {
        try {
            Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
            // The product name decides which rename syntax renameColumn uses.
            String databaseProductName = database.getDatabaseProductName();
            Map<String, String[]> tables = prepareTablesMap();
            int columnCount = 0;
            // HashMap iteration order is unspecified, so tables are processed in no fixed order,
            // though each column's steps still run in sequence.
            for (String table : tables.keySet()) {
                log(MessageFormat.format("Processing {0} table", table));
                for (String column : tables.get(table)) {
                    // For column 'added', the zone comes from 'addedTz' and the converted value is
                    // built in 'addedTemp'.
                    String columnTz = column + "Tz";
                    String columnTemp = column + "Temp";

                    //add new column
                    prepareTable(conn, table, columnTemp);

                    //read old dates
                    convertTable(conn, table, column, columnTz, columnTemp);

                    //remove old date and tz columns
                    dropColumn(conn, table, column);
                    // Every listed column needs a Tz companion. If one is missing, this ALTER
                    // fails and the exception ends the whole change.
                    dropColumn(conn, table, columnTz);
                    //rename temp column
                    renameColumn(databaseProductName, conn, table, columnTemp, column);

                    // Counts columns across all tables, and is used only for the closing log
                    // message.
                    columnCount++;
                }
            }
            log(MessageFormat.format("Processed {0} tables and {1} columns", tables.keySet().size(), columnCount));
        } catch (Exception e) {
            // Any exception from the steps is rethrown as CustomChangeException, which ends the
            // loop at that column.
            throw new CustomChangeException(e);
        }
    }

    /**
     * Lists, per table, the date columns to convert, and each needs a text companion ending in Tz.
     * Users has three columns and JobStatistics five, while several tables convert only 'updated'.
     */
    private Map<String, String[]> prepareTablesMap () {
        Map<String, String[]> map = new HashMap<>();
        map.put("Events", new String[]{"added", "updated"});
        map.put("aws_Ami", new String[]{"added", "updated"});
        map.put("aws_AvailabilityZones", new String[]{"added", "updated"});
        map.put("aws_DiscoveryItems", new String[]{"added", "updated"});
        map.put("aws_Ec2Instances", new String[]{"added", "updated"});
        map.put("aws_KeyPairs", new String[]{"added", "updated"});
        map.put("aws_NetworkInterfaces", new String[]{"added", "updated"});
        map.put("aws_Regions", new String[]{"added", "updated"});
        map.put("aws_SecurityGroups", new String[]{"added", "updated"});
        map.put("aws_Subnets", new String[]{"added", "updated"});
        map.put("aws_Volumes", new String[]{"added", "updated"});
        map.put("aws_Vpcs", new String[]{"added", "updated"});
        map.put("hyperv_DiscoveryItems", new String[]{"added", "updated"});
        map.put("hyperv_Hosts", new String[]{"added", "updated"});
        map.put("hyperv_Networks", new String[]{"added", "updated"});
        map.put("hyperv_VirtualDisks", new String[]{"updated"});
        map.put("hyperv_VirtualMachines", new String[]{"added", "updated"});
        map.put("hyperv_VirtualNics", new String[]{"updated"});
        map.put("vmware_Clusters", new String[]{"added", "updated"});
        map.put("vmware_Datacenters", new String[]{"added", "updated"});
        map.put("vmware_Datastores", new String[]{"added", "updated"});
        map.put("vmware_DatastoreClusters", new String[]{"added", "updated"});
        map.put("vmware_Hosts", new String[]{"added", "updated"});
        map.put("vmware_Folders", new String[]{"added", "updated"});
        map.put("vmware_Networks", new String[]{"added", "updated"});
        map.put("vmware_ResourcePools", new String[]{"added", "updated"});
        map.put("vmware_VcHosts", new String[]{"added", "updated"});
        map.put("vmware_VirtualDisks", new String[]{"updated"});
        map.put("vmware_VirtualMachines", new String[]{"added", "updated"});
        map.put("vmware_VirtualNicks", new String[]{"updated"});
        map.put("vmware_DiscoveryItems", new String[]{"added", "updated"});
        map.put("Users", new String[]{"added", "updated", "firstLogin"});
        map.put("BackupObjects", new String[]{"updated"});
        map.put("BackupRepositories", new String[]{"added", "updated"});
        map.put(TABLE_AMAZON_EC2_INSTANCE, new String[]{"added", "updated"});
        map.put(TABLE_AMAZON_EC2_INSTANCE_STATE_INFO, new String[]{"uptimeChangeDate", "statusChangeDate", "launchDate"});
        map.put("RemoteNodes", new String[]{"added", "updated"});
        map.put("Credentials", new String[]{"added", "updated"});
        map.put("Groups", new String[]{"added", "updated"});
        map.put("JobExecutionSteps", new String[]{"started"});
        map.put("JobExecutions", new String[]{"added", "started", "finished"});
        map.put("Jobs", new String[]{"added", "updated"});
        map.put("JobDataCopyReport", new String[]{"reportTime"});
        map.put("JobScheduleProperties", new String[]{"nextRun"});
        map.put("JobStatistics", new String[]{"updated", "lastDemandRunFinish", "lastScheduledRunFinish", "lastDemandRunAttempt", "lastScheduledRunAttempt"});
        map.put("JobSummaryObservation", new String[]{"target"});
        map.put("LicensingJobStatuses", new String[]{"socketViolationDate", "vmViolationDate", "editionViolationDate"});
        map.put("Licenses", new String[]{"added"});
        map.put("LicensingStatus", new String[]{"installDate"});
        map.put("TenantStatsInfo", new String[]{"updated"});
        map.put("Tenants", new String[]{"added", "updated"});
        map.put("Notifications", new String[]{"added", "lastTry"});
        map.put("NotificationAttachments", new String[]{"added"});
        map.put("Savepoints", new String[]{"created", "checked"});
        map.put("SupportBundles", new String[]{"added"});
        map.put("VolatileObjects", new String[]{"added", "FirstFailure"});
        return map;
    }

    /**
     * Adds the bigint column that will hold epoch milliseconds. It has no default, so rows never
     * written by convertTable keep null.
     */
    private void prepareTable (Connection conn, String table, String column) throws SQLException {
        //language=sql
        String sql = MessageFormat.format("alter table {0} add {1} bigint", table, column);
        CallableStatement addColumn = conn.prepareCall(sql);

        addColumn.execute();
        addColumn.close();
    }

    /**
     * Reads the id, date text and zone ID for rows where both values are non-null. It then writes
     * each converted instant into the temp column, issuing one update per row over the same
     * connection.
     */
    private void convertTable (Connection conn, String table, String column, String columnTz, String columnTemp) throws SQLException {
        //convert date values to UTC
        CallableStatement select = conn.prepareCall(MessageFormat.format("select id, {0}, {1} from {2} where {0} is not null and {1} is not null", column, columnTz, table));
        boolean hasResult = select.execute();
        ResultSet rs = select.getResultSet();
        // execute returns false when the first result is an update count, so both checks guard
        // against having no row set.
        if (hasResult && rs != null) {
            while (rs.next()) {
                long id = rs.getLong(1);
                String added = rs.getString(2);
                String addedtz = rs.getString(3);
                try {
                    // Joda parses the date text as ISO format, and text without its own offset is
                    // read as wall time in the row's zone. TimeZone.getTimeZone falls back to GMT
                    // for an unknown ID. For example, wall time 10:00 with zone ID 'GMT+02:00'
                    // gives the millis of 08:00 UTC.
                    DateTime dateTime = new DateTime(added, DateTimeZone.forTimeZone(TimeZone.getTimeZone(addedtz)));
                    updateDate(conn, table, columnTemp, id, dateTime);
                } catch (Exception e) {
                    // A row that fails to parse or update is only printed. Its temp value stays
                    // null and the loop moves on to the next row.
                    e.printStackTrace();
                }
            }
        }
        select.close();
    }

    /**
     * Builds the UPDATE text directly from the values returned by the inherited wrapValue, without
     * binding parameters, then runs it once.
     */
    private void updateDate (Connection conn, String table, String column, long id, DateTime dateTime) throws SQLException {
        //language=sql
        String sql = MessageFormat.format("update {0} set {1} = {2} where id = {3}", table, column, wrapValue(dateTime.getMillis()), wrapValue(id));

        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            statement.executeUpdate();
        }
    }

    /**
     * Called twice per column, once for the original column and once for its Tz companion.
     */
    private void dropColumn (Connection conn, String table, String column) throws SQLException {
        //language=sql
        String sql = MessageFormat.format("alter table {0} drop column {1}", table, column);
        CallableStatement dropColumn = conn.prepareCall(sql);

        dropColumn.execute();
        dropColumn.close();
    }

    /**
     * PostgreSQL, matched case-insensitively, gets RENAME COLUMN ... TO, and every other product
     * gets ALTER COLUMN ... RENAME TO.
     */
    private void renameColumn (String databaseProductName, Connection conn, String table, String oldName, String newName) throws SQLException {
        //language=sql
        String sql = MessageFormat.format("alter table {0} alter column {1} rename to {2}", table, oldName, newName);
        if (databaseProductName.equalsIgnoreCase("postgresql")) {
            //language=sql
            sql = MessageFormat.format("alter table {0} rename column {1} to {2}", table, oldName, newName);
        }
        CallableStatement dropColumn = conn.prepareCall(sql);

        dropColumn.execute();
        dropColumn.close();
    }
}
