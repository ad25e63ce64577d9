package com.company.product.updater.updates.v10_3_2;

import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * For every job execution with custom retention days, stores the keep savepoint count, the time option (days)
 * and the schedule id of its job execution steps in the job execution record.
 */
public class UpdateCustomSavepointRetentionJobRunInformation extends AbstractCustomTaskChange {

    @Override
    public void execute(Database database) throws CustomChangeException {
        try {
            final Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

            updateLastRunInfoOnJobExecution(conn);

        }
        catch (Exception e) {
            throw new CustomChangeException(e);
        }
    }

    /**
     * Copies each job execution's custom retention days into JeCusRtnKeepSpCount, sets the time
     * option to the DAYS ordinal, and records a schedule id taken from its steps.
     */
    private void updateLastRunInfoOnJobExecution(Connection conn) throws SQLException {
        // The left outer join keeps executions without steps; their scheduleid stays null. Only the
        // steps with the latest finish time (all steps when none has finished) are joined, so each
        // execution gets one row and the schedule id of its most recently finished step.
        String sqlStr = "select je.id, je.customretentiondays, max(jes.scheduleid) from jobexecutions je " +
                        "left outer join jobexecutionsteps jes on je.id = jes.jobexecution " +
                        "and coalesce(jes.finished, 0) = (select coalesce(max(s.finished), 0) from jobexecutionsteps s where s.jobexecution = je.id) " +
                        "where je.customretentiondays is not null " +
                        "group by je.id, je.customretentiondays ";
        try (final CallableStatement select = conn.prepareCall(sqlStr)) {
            // The ordinal is what gets stored, so reordering CustomKeepSavepointType would change
            // what existing rows mean.
            int customKeepSavepointType = JobScheduleConstants.CustomKeepSavepointType.DAYS.ordinal();

            boolean hasResult = select.execute();
            final ResultSet rs = select.getResultSet();
            if (hasResult && rs != null) {
                int count = 0;
                while (rs.next()) {
                    long jeId = rs.getLong(1);
                    // Never null here, because the query filters on customretentiondays is not
                    // null.
                    String customRetentionDays = rs.getString(2);
                    Long scheduleId = rs.getObject(3) == null ? null : rs.getLong(3);
                    count++;
                    // update customRetention days for the job execution in database
                    CallableStatement call = conn.prepareCall(MessageFormat.format(
                                                                              "update JobExecutions set JeCusRtnKeepSpCount={0}, JeCusRtnTimeOption={1}, JeScheduleId={2} where id={3}",
                                                                              customRetentionDays,
                                                                              customKeepSavepointType,
                                                                              wrapValue(scheduleId),
                                                                              wrapValue(jeId)));
                    call.execute();
                    call.close();
                    count++;
                }
                // Nothing is written when no execution has custom retention days; only a message
                // is printed.
                if (count == 0) {
                    System.out.println("no last run custom savepoint retention info update.");
                }
            } else {
                System.out.println("no last run custom savepoint retention info update.");
            }
        }
    }
}
