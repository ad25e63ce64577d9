/*
 * Appends the same five real-time replication permissions to every ROLES row. Administrators and
 * IDs 4, 6 and 7 get full access, and the rest get view-only access without run, stop, create or
 * edit.
 */
package com.company.product.updater.updates.v10_9;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateRealtimeReplicationJobRole extends AbstractCustomTaskChange {

	@Override
	public void execute(final Database database) throws CustomChangeException {
		try {

			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			// The SQL is identical to the v10_7 change of the same class name. If both run against
			// one database, each row carries the five tokens twice, because concat never checks
			// for existing ones.
			String sql = "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID in (4,6,7)" +
					"then concat(PERMISSIONS, ';', 'PERMISSION_JOB_REAL_TIME_REPLICATION__FULL_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT__FULL_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_VIEW__FULL_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_RUN_STOP__FULL_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_CREATE__FULL_ACCESS') " +
					"else concat(PERMISSIONS, ';', 'PERMISSION_JOB_REAL_TIME_REPLICATION__VIEW_ONLY;PERMISSION_JOB_REAL_TIME_REPLICATION_VIEW__FULL_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_RUN_STOP__NO_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_CREATE__NO_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT__NO_ACCESS') " +
					"end";
			// Closing through try-with-resources holds even if executeUpdate throws.
			try (final CallableStatement updateCall = conn.prepareCall(sql)) {
				updateCall.executeUpdate();
			}
		} catch (Exception e) {
			// Failures are surfaced to Liquibase wrapped in CustomChangeException.
			throw new CustomChangeException(e);
		}
	}
}
