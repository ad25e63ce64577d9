package com.company.product.emulation.plugin.universal.transporter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The answer of an emulated transporter to the RMAN and SQL*Plus scripts the product runs on an Oracle database host
 * (Oracle RMAN discovery): an open 19c database in archive log mode named after the instance (ORACLE_SID of the
 * command), without backups. The database state and information scripts are answered as RMAN and SQL*Plus print
 * them; other scripts get no answer here (they are echoed).
 */
final class OracleDatabaseFacts {

	private static final Pattern SID = Pattern.compile("ORACLE_SID=([^;&\\s]+)");
	private static final Pattern SCRIPT = Pattern.compile("(?:cmdfile=|@)(\\S+)");

	private OracleDatabaseFacts() {
	}

	/**
	 * The answer to the command line, or null when it runs no RMAN or SQL*Plus script answered here.
	 */
	static String answer(final String commandLine) {
		final Matcher sid = SID.matcher(commandLine);
		final Matcher script = SCRIPT.matcher(commandLine);
		if (!sid.find() || !script.find() || !(commandLine.contains("rman target /") || commandLine.contains("sqlplus"))) {
			return null;
		}
		final String name = sid.group(1).toUpperCase();
		final String connected = "Recovery Manager: Release 19.0.0.0.0 - Production\n\nconnected to target database: " + name
				+ " (DBID=" + (Math.abs(name.hashCode()) % 4000000000L) + ")\n\n";
		return switch (script.group(1).replaceFirst("^.*/", "")) {
			case "database-state.rman" -> connected + "Recovery Manager complete.\n";
			case "database-info.sql" -> "DB_NAME=" + name + "\nDB_VERSION=Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production\n"
					+ "DB_SIZE=2147483648\nDB_LOG_MODE=ARCHIVELOG\nTZ=+00:00\n";
			case "list-backup.rman", "list-backup-controlfile.rman" -> connected
					+ "specification does not match any backup in the repository\n\nRecovery Manager complete.\n";
			default -> null;
		};
	}
}
