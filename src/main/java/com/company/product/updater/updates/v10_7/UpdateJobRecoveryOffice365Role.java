/*
 * Appends two Office 365 job-recovery permission tokens to every row of ROLES in one UPDATE.
 * Administrator roles and IDs 4 to 7 are granted full access to message content and to recovery
 * into a different mailbox, and every other role gets no access to either.
 */
package com.company.product.updater.updates.v10_7;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateJobRecoveryOffice365Role extends AbstractCustomTaskChange {

	@Override
	public void execute(final Database database) throws CustomChangeException {
		try {

			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			// concat adds ';' and then the pair to the current PERMISSIONS value. A
			// non-administrator role with ID 3 therefore gains the two NO_ACCESS tokens, and
			// running the change again would add them a second time.
			String sql = "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID in (4,5,6,7)" +
					"then concat(PERMISSIONS, ';', 'PERMISSION_JOB_RECOVERY_OFFICE365_VIEW_MESSAGE_CONTENT__FULL_ACCESS;PERMISSION_JOB_RECOVERY_OFFICE365_RECOVER_TO_DIFFERENT_MAILBOX__FULL_ACCESS') " +
					"else concat(PERMISSIONS, ';', 'PERMISSION_JOB_RECOVERY_OFFICE365_VIEW_MESSAGE_CONTENT__NO_ACCESS;PERMISSION_JOB_RECOVERY_OFFICE365_RECOVER_TO_DIFFERENT_MAILBOX__NO_ACCESS') " +
					"end";
			final CallableStatement updateCall = conn.prepareCall(sql);
			// Closing in finally releases the statement whether or not the update succeeds.
			try {
				updateCall.executeUpdate();
			} finally {
				updateCall.close();
			}
		} catch (Exception e) {
			// Wraps every failure so the change set is reported as failed.
			throw new CustomChangeException(e);
		}
	}
}
