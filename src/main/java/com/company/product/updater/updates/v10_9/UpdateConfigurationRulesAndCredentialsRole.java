/*
 * Adds one scan-server permission token for configuration rules and credentials to each role in
 * ROLES. Only administrator roles and the role with ID 6 get FULL_ACCESS.
 */
package com.company.product.updater.updates.v10_9;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

public class UpdateConfigurationRulesAndCredentialsRole extends AbstractCustomTaskChange {

	@Override
	public void execute(final Database database) throws CustomChangeException {
		try {

			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			// A non-administrator role with ID 4 gets NO_ACCESS here, even though it is granted
			// full access by the replication changes.
			String sql = "update ROLES set PERMISSIONS = case when ISADMINISTRATOR is TRUE or ID = 6 " +
					"then concat(PERMISSIONS, ';', 'PERMISSION_CONF_RU_CRE_SCAN_SERVERS__FULL_ACCESS') " +
					"else concat(PERMISSIONS, ';', 'PERMISSION_CONF_RU_CRE_SCAN_SERVERS__NO_ACCESS') " +
					"end";
			// The statement is closed automatically when the block exits.
			try (final CallableStatement updateCall = conn.prepareCall(sql)) {
				updateCall.executeUpdate();
			}
		} catch (Exception e) {
			throw new CustomChangeException(e);
		}
	}
}
