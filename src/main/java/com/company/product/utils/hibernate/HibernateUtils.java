package com.company.product.utils.hibernate;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Supplier;

import org.hibernate.Session;

/**
 * Helpers that tell the database product behind a connection and run work with H2-specific
 * settings.
 */
public final class HibernateUtils {

	private static final String H2_PRODUCT_NAME = "H2";
	private static final String POSTGRESQL_PRODUCT_NAME = "PostgreSQL";

	private HibernateUtils() {
	}

	/**
	 * True when the JDBC product name is H2's ("H2").
	 */
	public static boolean isH2(String databaseProductName) {
		return databaseProductName != null && databaseProductName.trim().equalsIgnoreCase(H2_PRODUCT_NAME);
	}

	public static boolean isH2(Connection connection) throws SQLException {
		return isH2(connection.getMetaData().getDatabaseProductName());
	}

	/**
	 * True when the JDBC product name is PostgreSQL's ("PostgreSQL").
	 */
	public static boolean isPostgres(String databaseProductName) {
		return databaseProductName != null && databaseProductName.trim().equalsIgnoreCase(POSTGRESQL_PRODUCT_NAME);
	}

	public static boolean isPostgres(Connection connection) throws SQLException {
		return isPostgres(connection.getMetaData().getDatabaseProductName());
	}

	/**
	 * Runs a bulk statement on the session's connection with H2's undo log switched off, which
	 * keeps large deletes and updates from filling the undo log; the log is switched on again
	 * afterwards, also on failure. On other databases the action simply runs.
	 */
	public static <T> T runWithoutH2UndoLog(Session session, Supplier<T> action) {
		boolean h2 = session.doReturningWork(HibernateUtils::isH2);
		if (!h2) {
			return action.get();
		}
		session.doWork(connection -> setUndoLog(connection, false));
		try {
			return action.get();
		} finally {
			session.doWork(connection -> setUndoLog(connection, true));
		}
	}

	private static void setUndoLog(Connection connection, boolean enabled) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute("SET UNDO_LOG " + (enabled ? '1' : '0'));
		}
	}
}
