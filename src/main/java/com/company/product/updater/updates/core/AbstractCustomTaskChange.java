package com.company.product.updater.updates.core;

import com.company.product.updater.database.DatabaseChangeContext;
import com.company.product.updater.database.DatabaseManagementService;
import com.company.product.utils.hibernate.HibernateUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.exception.CustomChangeException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

/**
 * Base for the updater's custom changes: the optional CustomTaskChange hooks below are left empty,
 * so subclasses need only implement execute.
 */
public abstract class AbstractCustomTaskChange implements CustomTaskChange
{
	protected final static long	NULL_VALUE	= 0L;

	/**
	 * Throws a {@link CustomChangeException} with the specified text
	 */
	protected void exception(String text) throws CustomChangeException
	{
		// The simple class name prefix shows which change failed in the Liquibase error.
		throw new CustomChangeException(getClass().getSimpleName() + ": " + text);
	}

	/**
	 * Prints the specified text to standard out prepending simple class name
	 */
	protected void log(String text)
	{
		System.out.println(getClass().getSimpleName() + ": " + text);
	}

	/**
	 * If the provided value is {@link String} it will wrap in single quotes, else converts it to string. Convenience
	 * method for constructing SQL statements
	 */
	protected String wrapValue(Object value)
	{
		// Null comes back as null, and string concatenation turns that into the text null in the
		// SQL.
		String result = null;
		if (value != null)
		{
			if (value instanceof String)
			{
				result = "'" + value + "'";
			}
			else
			{
				result = String.valueOf(value);
			}
		}
		return result;
	}

	/**
	 * Checks whether the provided database is H2 database
	 */
	protected boolean isH2Database(Database database)
	{
		return HibernateUtils.isH2(database.getDatabaseProductName());
	}

	/**
	 * Sets the H2 database undo log enabled or disabled. In case the provided connection points to non-H2 DB or to be
	 * NULL, just return
	 */
	protected void setH2UndoLogEnabled(Connection conn, boolean enabled) throws SQLException
	{
		if (conn == null)
		{
			return;
		}

		boolean h2Database = HibernateUtils.isH2(conn);
		if (h2Database)
		{
			// SET UNDO_LOG is sent only when the connection reports H2; a null connection does
			// nothing.
			PreparedStatement stmt = conn.prepareStatement("SET UNDO_LOG " + (enabled ? '1' : '0'));
			stmt.execute();
			stmt.close();
		}
	}

	/**
	 * A simple utility method, which executes a simple SQL statement using specified connection
	 * 
	 * @param conn - the connection to be used for execution
	 * @param sql - the SQL to be executed
	 */
	protected void executeStatement(Connection conn, String sql) throws SQLException
	{
		// try-with-resources closes the statement even when executeUpdate throws.
		try (Statement stmt = conn.createStatement())
		{
			stmt.executeUpdate(sql);
		}
	}

	/** Returns the currently set {@link DatabaseChangeContext} */
	protected DatabaseChangeContext getContext()
	{
		// Reads the DatabaseChangeContext the holder carries for the running changeset.
		return DatabaseManagementService.CHANGESET_CONTEXT.get();
	}

	@Override
	public String getConfirmationMessage()
	{
		return null; // Don't bother with implementation
	}

	@Override
	public void setUp() throws SetupException
	{
		// Not needed
	}

	@Override
	public void setFileOpener(ResourceAccessor resourceAccessor)
	{
		// Not needed
	}

	@Override
	public ValidationErrors validate(Database database)
	{
		return null; // Don't bother with implementation
	}
}
