/*
 * Loads the predefined role with ID 2, name 'View only' and tenant type 2, and rewrites its
 * permissions string. Three NO_ACCESS tokens are swapped for their CUSTOM or VIEW_ONLY
 * counterparts, and the row is written back only when all three new tokens end up present.
 */
package com.company.product.updater.updates.v10_1;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

/**
 * <p>
 * Updates the permissions of the predefined "View only" role: PERMISSION_CONF__NO_ACCESS,
 * PERMISSION_CONF_GENERAL__NO_ACCESS and PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__NO_ACCESS are replaced by
 * PERMISSION_CONF__CUSTOM, PERMISSION_CONF_GENERAL__CUSTOM and PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__VIEW_ONLY.
 * </p>
 */
public class UpdateRoleViewOnly extends AbstractCustomTaskChange
{
	@Override
	public void execute(final Database database) throws CustomChangeException
	{
		try
		{
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

			CallableStatement call = conn
					.prepareCall("Select r.ID, r.NAME, r.PERMISSIONS from ROLES r " //
							+ "where r.ID = 2 " //
							+ "AND r.NAME = 'View only' " //
							+ "AND r.TENANTTYPE = 2");
			ResultSet rs = call.executeQuery();

			boolean found = false;
			String permission = null;
			while (rs.next())
			{
				// A row whose string starts with PERMISSION_CONF__NO_ACCESS (indexOf is 0) is left
				// out, while one lacking it entirely (indexOf is -1) still goes through the
				// replacements.
				permission = rs.getString(3);
				// skip permissions starting with PERMISSION_CONF__NO_ACCESS
				if (permission.indexOf("PERMISSION_CONF__NO_ACCESS") != 0)
				{
					// replaceFirst takes a regex, but these tokens hold only letters and
					// underscores, so they match literally, and only the first occurrence of each
					// is changed.
					permission = permission.replaceFirst("PERMISSION_CONF__NO_ACCESS", "PERMISSION_CONF__CUSTOM");
					permission = permission.replaceFirst("PERMISSION_CONF_GENERAL__NO_ACCESS", "PERMISSION_CONF_GENERAL__CUSTOM");
					permission = permission.replaceFirst("PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__NO_ACCESS", "PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__VIEW_ONLY");

					// Also true when the new tokens were already present before this run, so such
					// a row is written back unchanged.
					if (permission.indexOf("PERMISSION_CONF__CUSTOM") != -1
							&& permission.indexOf("PERMISSION_CONF_GENERAL__CUSTOM") != -1
							&& permission.indexOf("PERMISSION_CONF_GENERAL_TENANT_MANAGEMENT__VIEW_ONLY") != -1)
					{
						found = true;
					}
				}
			}
			call.close();

			// permission holds the value from the last row read, and that is the one stored under
			// ID 2.
			if (found && permission != null)
			{
				CallableStatement updateCall = conn.prepareCall("update ROLES set PERMISSIONS = ? " //
						+ "where id = ?");
				updateCall.setString(1, permission);
				// ID of the predefined role
				updateCall.setInt(2, 2);
				updateCall.executeUpdate();
				updateCall.close();
			}
		}
		catch (Exception e)
		{
			throw new CustomChangeException(e);
		}
	}
}
