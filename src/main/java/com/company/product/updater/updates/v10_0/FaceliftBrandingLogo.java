/*
 * For the master tenant only, resets the branding logo to the default: copies the bundled logo
 * into the user data branding folder, reads the old logo path from the Settings row named
 * branding.logo.path, deletes that old file, then points the setting at the copied file. Every
 * path is relative, so files resolve against the process working directory. The copy comes before
 * any database work, so a failure while reading or updating Settings leaves the new file in place.
 */
package com.company.product.updater.updates.v10_0;

import com.company.product.updater.updates.core.AbstractCustomTaskChange;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Objects;

import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;

import org.apache.commons.io.FileUtils;

/**
 * Branding Logo - Revert to Default Branding<br>
 * <br>
 * Reverts the branding logo to the default one. Runs only for the master tenant.
 */
public class FaceliftBrandingLogo extends AbstractCustomTaskChange
{
	private static final String	PATH_USERDATA	= "userdata";
	private static final String	PATH_WEBAPP		= "tomcat/webapp/default";
	private static final String	PATH_BRANDING	= "branding";
	private static final String	BRANDING_LOGO_PATH	= "branding.logo.path";
	private static final String	PATH_DEFAULT_LOGO	= PATH_USERDATA + "/" + PATH_BRANDING + "/" + "logo.png";

	@Override
	public void execute(Database database) throws CustomChangeException
	{
		try
		{
			// Other tenants return here, so neither files nor Settings are touched for them.
			if (!getContext().isMasterTenant())
			{
				return;
			}
			log("Facelift update: start revert to default branding logo.");

			String sourceLogoPath = PATH_WEBAPP + "/img/branding/logo.png";

			// Joins the names into userdata/branding, so the target becomes
			// userdata/branding/logo.png, the same path that PATH_DEFAULT_LOGO later stores.
			File targetFolder = FileUtils.getFile(new String[] { PATH_USERDATA, PATH_BRANDING });
			File source = new File(sourceLogoPath);
			File target = new File(targetFolder, source.getName());
			FileUtils.copyFile(source, target);

			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();

			// get old logo
			// Stays empty when the setting row is missing, which skips the delete below.
			String oldLogoPath = "";
			try (CallableStatement callableStatement = conn.prepareCall("SELECT value FROM Settings WHERE Name ='" + BRANDING_LOGO_PATH + "'"))
			{
				// execute returns true only when the first result is a result set.
				boolean hasResult = callableStatement.execute();

				ResultSet rs = callableStatement.getResultSet();

				if (hasResult && rs != null)
				{
					if (rs.next())
					{
						oldLogoPath = Objects.toString(rs.getString(1), "");
					}
					rs.close();
				}
			}

			File oldLogoFile = new File(oldLogoPath);
			// never delete the default logo that was just copied
			if (!oldLogoPath.isEmpty() && oldLogoFile.exists() && !oldLogoFile.getAbsoluteFile().equals(target.getAbsoluteFile()))
			{
				// deleteQuietly swallows any failure, so a file that cannot be removed does not
				// stop the update.
				FileUtils.deleteQuietly(oldLogoFile);
			}

			String updateSql = "UPDATE Settings SET value ='" + PATH_DEFAULT_LOGO + "' WHERE " + "Name = '" + BRANDING_LOGO_PATH + "'";
			try (CallableStatement callableStatement = conn.prepareCall(updateSql))
			{
				callableStatement.executeUpdate();
			}
			log("Facelift update: the branding logo has revert to default.");
		}
		catch (Exception e)
		{
			// Any failure, including a missing source logo, is wrapped so that the changeset
			// fails.
			throw new CustomChangeException(e);
		}
	}
}
