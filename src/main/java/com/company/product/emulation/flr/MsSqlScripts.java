package com.company.product.emulation.flr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The SQL Server item recovery scripts on an emulated Windows machine. A database file (.mdf) of a recovery point is a
 * zip archive with one entry per table ("dbo.Customers.csv": a header line of the columns, then a line per row); the
 * machine's instances are the folders "mssql/&lt;instance&gt;" of its folder, holding a folder per database with the
 * same table files. A backup's database is attached (getinfo) under its file's name, its tables listed and recovered
 * into a database of a running instance; a script on an instance that is not there ends with exit code 5 (stopped)
 * for the database information and 4 (no connection) for the others, a table that exists and is to be skipped with 1.
 */
final class MsSqlScripts {

	private static final String FOLDER = "c:/acme_sql/";
	private static final String TABLE_EXTENSION = ".csv";

	private MsSqlScripts() {
	}

	static Integer run(final File hostFolder, final String script, final List<String> parameters) throws IOException {
		if (!script.matches("(listdatabases|getinfo|listtables|recovertables|cleanup)(32)?\\.bat")) {
			return null;
		}
		final File instance = parameters.isEmpty() ? null : new File(new File(hostFolder, "mssql"), parameters.get(0));
		if (instance == null || !instance.isDirectory()) {
			// the instance does not run here: stopped for the database information, no connection for the others
			return script.startsWith("getinfo") ? 5 : 4;
		}
		final List<String> lines = new ArrayList<>();
		final String log;
		switch (script) {
			case "listdatabases.bat", "listdatabases32.bat" -> {
				log = "listdatabases.log";
				for (final File database : VirtualMountEmulatedSession.sortedChildren(instance, true)) {
					lines.add(database.getName());
				}
			}
			case "getinfo.bat", "getinfo32.bat" -> {
				log = "result.log";
				final File mdf = RecoveryScripts.recoveryPointFile(parameters.subList(Math.min(2, parameters.size()), parameters.size()),
						parameters.size() > 1 ? parameters.get(1) : null);
				if (mdf == null || !mdf.isFile()) {
					return 2;
				}
				final String name = mdf.getName().replaceFirst("(?i)\\.mdf$", "");
				// the name, the database's files (after a line of their count), an empty line, the attached files
				lines.addAll(List.of(name, "1", mdf.getPath(), "", mdf.getPath()));
			}
			case "listtables.bat", "listtables32.bat" -> {
				log = "listtables.log";
				for (final String file : parameters.subList(Math.min(2, parameters.size()), parameters.size())) {
					lines.addAll(tables(new File(file)));
				}
			}
			case "recovertables.bat", "recovertables32.bat" -> {
				log = "recovertables.log";
				// instance, scope, database, target database, overwrite, attached files..., "Tables", tables...
				final int marker = parameters.indexOf("Tables");
				if (marker < 5) {
					return 3;
				}
				final File target = new File(instance, parameters.get(3));
				boolean skipped = false;
				for (final String table : parameters.subList(marker + 1, parameters.size())) {
					File destination = new File(target, table + TABLE_EXTENSION);
					if (destination.exists() && "SKIP".equals(parameters.get(4))) {
						skipped = true;
						continue;
					}
					if (destination.exists() && "RENAME".equals(parameters.get(4))) {
						destination = RecoveryScripts.renamed(destination);
					}
					if (!copyTable(parameters.subList(5, marker), table, destination, "SCHEMA".equals(parameters.get(1)))) {
						return 6;
					}
					lines.add(table + " -> " + destination.getName());
				}
				write(hostFolder, log, lines);
				return skipped ? 1 : 0;
			}
			default -> log = "cleanup.log";
		}
		write(hostFolder, log, lines);
		return 0;
	}

	private static List<String> tables(final File mdf) throws IOException {
		final List<String> tables = new ArrayList<>();
		try (ZipFile zip = new ZipFile(mdf)) {
			zip.stream().map(ZipEntry::getName).filter(n -> n.toLowerCase(Locale.ROOT).endsWith(TABLE_EXTENSION)).sorted()
					.forEach(n -> tables.add(n.substring(0, n.length() - TABLE_EXTENSION.length())));
		}
		return tables;
	}

	/**
	 * Copies the table from the first attached file holding it; only its header line for the schema alone. False when
	 * no attached file holds the table.
	 */
	private static boolean copyTable(final List<String> files, final String table, final File destination, final boolean schemaOnly) throws IOException {
		for (final String file : files) {
			try (ZipFile zip = new ZipFile(file)) {
				final ZipEntry entry = zip.getEntry(table + TABLE_EXTENSION);
				if (entry == null) {
					continue;
				}
				Files.createDirectories(destination.getParentFile().toPath());
				try (InputStream in = zip.getInputStream(entry)) {
					if (schemaOnly) {
						final String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
						Files.writeString(destination.toPath(), content.lines().findFirst().orElse("") + "\n");
					} else {
						Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
				return true;
			}
		}
		return false;
	}

	private static void write(final File hostFolder, final String log, final List<String> lines) throws IOException {
		final File file = RecoveryScripts.file(hostFolder, FOLDER + log);
		Files.createDirectories(file.getParentFile().toPath());
		Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
	}
}
