package com.company.product.emulation.flr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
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
 * The partitions of a recovery point are the backed-up machine's drive C: (a database's original file). A database is
 * recovered as its folder in the instance (its tables) and its file at the recovery path, exported as its file, tables as
 * their files; a share that netuse mounted (listed in "net-use.txt" of the machine's folder) is the folder
 * "shares/&lt;server&gt;/&lt;share&gt;" of the machine's folder, a path on a share not mounted ends with 9 (no device). The
 * log truncation of a guest ({@link #truncateLogs}) empties the log files (.ldf) of each database of its instances.
 */
public final class MsSqlScripts {

	private static final String FOLDER = "c:/acme_sql/";
	private static final String TABLE_EXTENSION = ".csv";
	private static final String NET_USE = "net-use.txt";

	private MsSqlScripts() {
	}

	static Integer run(final File hostFolder, final String script, final List<String> parameters) throws IOException {
		if ("netuse.bat".equals(script) && !parameters.isEmpty()) {
			// the share of the path (\\server\share), mounted with the account given
			final String share = parameters.get(0).replaceFirst("^(\\\\\\\\[^\\\\]+\\\\[^\\\\]+).*", "$1");
			Files.writeString(new File(hostFolder, NET_USE).toPath(), share + System.lineSeparator(), StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			return 0;
		}
		if (!script.matches("(listdatabases|getinfo|listtables|recovertables|recoverdatabase|exportdatabase|exporttables|cleanup)(32)?\\.bat")) {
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
				String original = mdf.getPath();
				for (final String volume : parameters.subList(Math.min(2, parameters.size()), parameters.size())) {
					if (original.startsWith(volume + "/")) {
						original = "C:\\" + original.substring(volume.length() + 1).replace('/', '\\');
					}
				}
				// the name, the database's original files (after a line of their count), an empty line, the attached files
				lines.addAll(List.of(name, "1", original, "", mdf.getPath()));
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
			case "recoverdatabase.bat", "recoverdatabase32.bat" -> {
				log = "recoverdatabase.log";
				// instance, scope, database, overwrite, recovery path, attached files...
				if (parameters.size() < 6) {
					return 3;
				}
				final File database = overwritten(new File(instance, parameters.get(2)), parameters.get(3));
				final File folder = target(hostFolder, parameters.get(4));
				if (database == null || folder == null || folder.getName().isEmpty()) {
					return database == null ? 1 : folder == null ? 9 : 5;
				}
				final List<String> files = parameters.subList(5, parameters.size());
				for (final String file : files) {
					for (final String table : tables(new File(file))) {
						copyTable(files, table, new File(database, table + TABLE_EXTENSION), "SCHEMA".equals(parameters.get(1)));
					}
					Files.createDirectories(folder.toPath());
					Files.copy(new File(file).toPath(), new File(folder, database.getName() + new File(file).getName()
							.replaceFirst("^[^.]*", "")).toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				lines.add(parameters.get(2) + " -> " + database.getName());
			}
			case "exportdatabase.bat", "exportdatabase32.bat", "exporttables.bat", "exporttables32.bat" -> {
				final boolean tables = script.startsWith("exporttables");
				log = tables ? "exporttables.log" : "exportdatabase.log";
				// instance, scope, database, overwrite, export type, path, [original volume], [user, password], files..., ["Tables", tables...]
				final int first = (tables ? 6 : 7) + ("CIFS".equals(parameters.size() > 4 ? parameters.get(4) : null) ? 2 : 0);
				final int marker = tables ? parameters.indexOf("Tables") : parameters.size();
				if (marker < first) {
					return 3;
				}
				final File folder = target(hostFolder, parameters.get(5));
				if (folder == null || folder.getName().isEmpty()) {
					return folder == null ? 9 : 5;
				}
				final List<String> files = parameters.subList(first, marker);
				final List<String> items = tables ? parameters.subList(marker + 1, parameters.size()) : files;
				boolean skipped = false;
				for (final String item : items) {
					final File destination = overwritten(new File(folder, tables ? item + TABLE_EXTENSION : new File(item).getName()), parameters.get(3));
					if (destination == null) {
						skipped = true;
						continue;
					}
					if (tables && !copyTable(files, item, destination, "SCHEMA".equals(parameters.get(1)))) {
						return 6;
					}
					if (!tables) {
						Files.createDirectories(folder.toPath());
						Files.copy(new File(item).toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					lines.add(item + " -> " + destination.getName());
				}
				write(hostFolder, log, lines);
				return skipped ? 1 : 0;
			}
			default -> log = "cleanup.log";
		}
		write(hostFolder, log, lines);
		return 0;
	}

	/**
	 * The SQL Server log truncation of a guest whose machine folder this is: the log (a line per instance and per database,
	 * with the bytes truncated) into the list; 2 when no SQL Server instance runs there.
	 */
	public static int truncateLogs(final File hostFolder, final List<String> log) throws IOException {
		final File[] instances = VirtualMountEmulatedSession.sortedChildren(new File(hostFolder, "mssql"), true);
		if (instances.length == 0) {
			log.add("SQL Server not found");
			return 2;
		}
		for (final File instance : instances) {
			log.add("Instance " + instance.getName());
			for (final File database : VirtualMountEmulatedSession.sortedChildren(instance, true)) {
				long bytes = 0;
				for (final File file : VirtualMountEmulatedSession.sortedChildren(database, false)) {
					if (file.getName().toLowerCase(Locale.ROOT).endsWith(".ldf")) {
						bytes += file.length();
						Files.write(file.toPath(), new byte[0]);
					}
				}
				log.add(database.getName() + ": " + bytes + " bytes of log truncated");
			}
		}
		return 0;
	}

	/**
	 * The folder of this machine of a Windows path ("C:\\folder") or of a path on a mounted share; null for a share not
	 * mounted, an empty name for a path that is neither.
	 */
	private static File target(final File hostFolder, final String path) throws IOException {
		if (path.matches("[A-Za-z]:.*")) {
			return RecoveryScripts.file(hostFolder, path);
		}
		if (!path.startsWith("\\\\")) {
			return new File("");
		}
		final File mounted = new File(hostFolder, NET_USE);
		final String share = path.replaceFirst("^(\\\\\\\\[^\\\\]+\\\\[^\\\\]+).*", "$1");
		return mounted.isFile() && Files.readAllLines(mounted.toPath()).contains(share)
				? new File(new File(hostFolder, "shares"), path.substring(2).replace('\\', '/')) : null;
	}

	/**
	 * The file or folder to write, as the overwrite choice has it: the one given (OVERWRITE, or when it is not there), the
	 * next free numbered name (RENAME), or null (SKIP).
	 */
	private static File overwritten(final File destination, final String overwrite) {
		return !destination.exists() || "OVERWRITE".equals(overwrite) ? destination
				: "RENAME".equals(overwrite) ? RecoveryScripts.renamed(destination) : null;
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
