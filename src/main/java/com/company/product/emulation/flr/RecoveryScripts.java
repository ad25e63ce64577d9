package com.company.product.emulation.flr;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Windows machine of an agent session, as the transporter emulator runs commands on it, running the item recovery
 * scripts of Exchange ({@link ExchangeScripts}) and SQL Server ({@link MsSqlScripts}) that the product uploaded into
 * its script folders ("c:/product_exchange/", "c:/acme_sql/", i.e. "smb/C$/..." in the machine's folder), and the SQL
 * Server log truncation of a backup ("c:/sample_sql/truncate.bat"). The scripts
 * are answered by name, from the recovery point files their request names and from the machine's live servers
 * (folders in the machine's folder).
 */
public final class RecoveryScripts {

	private RecoveryScripts() {
	}

	/**
	 * Runs the script of a "cmd.exe /C script parameters" command; its exit code, or null when no script answered here.
	 */
	public static Integer run(final File hostFolder, final String[] arguments) throws IOException {
		if (arguments == null || arguments.length < 2 || !"/C".equalsIgnoreCase(arguments[0])) {
			return null;
		}
		final String[] tokens = arguments[1].trim().split(" ");
		final String script = tokens[0].replace('\\', '/');
		final String name = script.substring(script.lastIndexOf('/') + 1).toLowerCase();
		if (script.toLowerCase().startsWith("c:/product_exchange/")) {
			final Map<String, String> parameters = new LinkedHashMap<>();
			for (final String token : Arrays.copyOfRange(tokens, 1, tokens.length)) {
				final int equals = token.indexOf('=');
				if (equals > 0) {
					parameters.put(token.substring(0, equals), token.substring(equals + 1));
				}
			}
			return ExchangeScripts.run(hostFolder, name, parameters);
		}
		if (script.toLowerCase().startsWith("c:/sample_sql/") && "truncate.bat".equals(name)) {
			// the SQL Server log truncation of the machine's instances, its log beside it
			final List<String> log = new ArrayList<>();
			final int exitCode = MsSqlScripts.truncateLogs(hostFolder, log);
			final File file = file(hostFolder, "c:/sample_sql/truncate.log");
			Files.createDirectories(file.getParentFile().toPath());
			Files.write(file.toPath(), log, StandardCharsets.UTF_8);
			return exitCode;
		}
		if (script.toLowerCase().startsWith("c:/acme_sql/")) {
			final File params = file(hostFolder, "c:/acme_sql/params.txt");
			final List<String> values = new ArrayList<>();
			if (arguments.length > 2) {
				for (final String argument : Arrays.copyOfRange(arguments, 2, arguments.length)) {
					values.add(argument.startsWith("\"") && argument.endsWith("\"") && argument.length() > 1
							? argument.substring(1, argument.length() - 1).replace("\"\"", "\"") : argument);
				}
			} else if (params.isFile()) {
				values.addAll(Files.readAllLines(params.toPath(), StandardCharsets.UTF_8));
			}
			return MsSqlScripts.run(hostFolder, name, values);
		}
		return null;
	}

	/**
	 * The file of the machine of a Windows path ("c:/folder/file" is "smb/C$/folder/file" in the machine's folder).
	 */
	static File file(final File hostFolder, final String windowsPath) {
		final String path = windowsPath.replace('\\', '/');
		return new File(new File(hostFolder, "smb"), path.substring(0, 1).toUpperCase() + "$" + path.substring(2));
	}

	/**
	 * A file of the recovery point: a path of this machine, or a session path ("/disk/partition/rest", by ids or names)
	 * on one of the mounted partitions (volumes).
	 */
	static File recoveryPointFile(final List<String> volumes, final String path) {
		if (path == null) {
			return null;
		}
		if (new File(path).isFile()) {
			return new File(path);
		}
		final String[] parts = Arrays.stream(path.replace('\\', '/').split("/")).filter(p -> !p.isEmpty()).toArray(String[]::new);
		for (final String volume : volumes == null ? List.<String>of() : volumes) {
			final File partition = new File(volume);
			if (parts.length > 2 && (VirtualMountEmulatedSession.uuidOf(partition).equals(parts[1]) || partition.getName().equals(parts[1]))) {
				return new File(partition, String.join("/", Arrays.copyOfRange(parts, 2, parts.length)));
			}
		}
		return null;
	}

	/**
	 * "name.ext" becomes "name (1).ext", or the next free number.
	 */
	static File renamed(final File target) {
		final String name = target.getName();
		final int dot = name.lastIndexOf('.');
		File candidate;
		int number = 1;
		do {
			candidate = new File(target.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + " (" + number++ + ")"
					+ (dot > 0 ? name.substring(dot) : ""));
		} while (candidate.exists());
		return candidate;
	}
}
