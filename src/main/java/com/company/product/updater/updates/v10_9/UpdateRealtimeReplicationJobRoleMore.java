/*
 * Extends the real-time replication permissions with seven edit sub-permissions: source, target,
 * networks, re-IP, schedule, retention and options. They are appended to every ROLES row in one
 * UPDATE. Administrator roles and IDs 4, 6 and 7 get all seven as FULL_ACCESS, and all other roles
 * get all seven as NO_ACCESS.
 */
package com.company.product.updater.updates.v10_9;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateRealtimeReplicationJobRoleMore extends AbstractCustomTaskChange {

	@Override
	public void execute(final Database database) throws CustomChangeException {
		try {

			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			// A non-administrator role with ID 5 gains seven NO_ACCESS tokens, one for each edit
			// area. The tokens go after whatever PERMISSIONS already holds, so their position
			// depends on which earlier changes have run.
			String sql = "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID in (4,6,7)" +
					"then concat(PERMISSIONS, ';', 'PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_SOURCE__FULL_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_TARGET__FULL_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_NETWORKS__FULL_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_RE_IP__FULL_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_SCHEDULE__FULL_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_RETENTION__FULL_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_OPTIONS__FULL_ACCESS') " +
					"else concat(PERMISSIONS, ';', 'PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_SOURCE__NO_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_TARGET__NO_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_NETWORKS__NO_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_RE_IP__NO_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_SCHEDULE__NO_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_RETENTION__NO_ACCESS;PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_OPTIONS__NO_ACCESS') " +
					"end";
			// try-with-resources releases the statement after the update.
			try (final CallableStatement updateCall = conn.prepareCall(sql)) {
				updateCall.executeUpdate();
			}
		} catch (Exception e) {
			// Any exception from this change is rethrown as CustomChangeException.
			throw new CustomChangeException(e);
		}
	}
}
