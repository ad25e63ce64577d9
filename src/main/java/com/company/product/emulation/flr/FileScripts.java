package com.company.product.emulation.flr;

import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * The file recovery scripts ("file-recovery-service", "list-filesystem", .sh or .bat) on an emulated machine, run
 * through the transporter emulator on the request ("request.json") the product uploaded into the machine's "files"
 * folder. They print their result as the real scripts do, one JSON line {"code":..,"message":..,"data":[..]}:
 * the listing gives the names in a folder of a partition mounted on the machine ({@link #MOUNTS_FILE}, written when a
 * recovery point is mounted; at the root, their disks) or of the machine; the recovery copies the chosen files and
 * folders of the mounted partitions to the location: a folder of the machine ("C:\x" is "smb/C$/x", "/x" is "files/x"
 * in its folder), a share (\\host\share\x or host:/export/x, in the share emulator folder) or, for the original location, the item's
 * folder on its partition as a folder of the machine. Code 3 is a location that cannot be written, 2 an item that is
 * not on a mounted partition.
 */
public final class FileScripts {

	/**
	 * The mount paths of the partitions mounted on the machine, one a line.
	 */
	public static final String MOUNTS_FILE = "mounts.txt";

	private FileScripts() {
	}

	/**
	 * The printed result of the file recovery script of a "/bin/sh script -s" or "cmd.exe /C script" command; null
	 * when the command runs no such script.
	 */
	public static String run(final File hostFolder, final String[] arguments) throws IOException {
		final String command = arguments == null || arguments.length == 0 ? "" : "/C".equalsIgnoreCase(arguments[0])
				? (arguments.length > 1 ? arguments[1].trim().split(" ")[0] : "") : arguments[0];
		final String script = command.replace('\\', '/').substring(command.replace('\\', '/').lastIndexOf('/') + 1).toLowerCase();
		final boolean windows = script.endsWith(".bat");
		final File requestFile = new File(new File(hostFolder, "files"), "request.json");
		if (!script.matches("(file-recovery-service|list-filesystem)\\.(sh|bat)") || !requestFile.isFile()) {
			return null;
		}
		final JsonNode request = new ObjectMapper().readTree(requestFile);
		final List<String> mounts = new File(hostFolder, MOUNTS_FILE).isFile()
				? Files.readAllLines(new File(hostFolder, MOUNTS_FILE).toPath(), StandardCharsets.UTF_8) : List.of();
		// the product reads the line starting with {"code"
		final Map<String, Object> result = new LinkedHashMap<>(Map.of("code", 0));
		final List<String> data = new ArrayList<>();
		int code = 0;
		if (script.startsWith("list-filesystem")) {
			final String path = request.path("path").asText("/");
			File folder = mounted(mounts, path);
			if (folder == null && !windows && !mounts.isEmpty() && path.replace("/", "").isEmpty()) {
				// the root of the session: the disks mounted on the machine, named as the session names them (in mount order)
				mounts.stream().map(m -> new File(m).getParent()).distinct().forEach(disk -> data.add("Disk " + (data.size() + 1)));
			} else {
				if (folder == null) {
					folder = machineFile(hostFolder, path, windows);
				}
				for (final File child : VirtualMountEmulatedSession.sortedChildren(folder, false)) {
					data.add(child.getName());
				}
			}
		} else {
			final String behaviour = request.path("overwriteBehaviour").asText("RENAME");
			for (final JsonNode item : request.path("files")) {
				final File source = mounted(mounts, item.asText(null));
				if (source == null || !source.exists()
						|| "ORIGINAL".equals(request.path("recoveryType").asText()) && partitionOf(mounts, source) == null) {
					code = 2;
					result.put("message", "not on a mounted partition: " + item.asText(null));
					break;
				}
				final File folder = "ORIGINAL".equals(request.path("recoveryType").asText())
						? machineFile(hostFolder, partitionOf(mounts, source).toPath().relativize(source.getParentFile().toPath()).toString(), false)
						: "LOCAL".equals(request.path("location").asText()) ? machineFile(hostFolder, request.path("path").asText(""), windows)
						: new File(UniversalRepositoryServiceEmulator.getShareEmulatorFolder(), clean(request.path("path").asText("").replace(":/", "/")));
				File target = new File(folder, source.getName());
				if (target.exists() && "SKIP".equals(behaviour)) {
					continue;
				}
				if (target.exists() && "RENAME".equals(behaviour)) {
					target = RecoveryScripts.renamed(target);
				}
				try {
					if (source.isDirectory()) {
						FileUtils.copyDirectory(source, target);
					} else {
						FileUtils.copyFile(source, target);
					}
				} catch (final IOException e) {
					code = 3;
					result.put("message", e.getMessage());
					break;
				}
				data.add(target.getName());
			}
		}
		result.put("code", code);
		result.put("data", data);
		return new ObjectMapper().writeValueAsString(result) + System.lineSeparator();
	}

	/**
	 * A file of a partition mounted on the machine: a path below a mount path, or a session path
	 * ("/disk/partition/rest", by ids or folder names; "/disk" is the folder of its partitions); null when it is on none.
	 */
	private static File mounted(final List<String> mounts, final String path) {
		if (path == null) {
			return null;
		}
		final File file = new File(path);
		if (file.isAbsolute() && partitionOf(mounts, file) != null) {
			return file;
		}
		final String[] parts = Arrays.stream(path.replace('\\', '/').split("/")).filter(p -> !p.isEmpty() && !p.equals("..")).toArray(String[]::new);
		for (final String mount : mounts) {
			final File partition = new File(mount);
			final File disk = partition.getParentFile();
			if (parts.length == 1 && (VirtualMountEmulatedSession.uuidOf(disk).equals(parts[0]) || disk.getName().equals(parts[0]))) {
				return disk;
			}
			if (parts.length > 1 && (VirtualMountEmulatedSession.uuidOf(disk).equals(parts[0]) || disk.getName().equals(parts[0]))
					&& (VirtualMountEmulatedSession.uuidOf(partition).equals(parts[1]) || partition.getName().equals(parts[1]))) {
				return new File(partition, String.join("/", Arrays.copyOfRange(parts, 2, parts.length)));
			}
		}
		return null;
	}

	private static File partitionOf(final List<String> mounts, final File file) {
		final String path = file.getAbsoluteFile().toPath().normalize().toString();
		return mounts.stream().map(File::new).filter(m -> path.equals(m.getPath()) || path.startsWith(m.getPath() + File.separator))
				.findFirst().orElse(null);
	}

	/**
	 * A folder of the machine.
	 */
	private static File machineFile(final File hostFolder, final String path, final boolean windows) {
		return windows && path.matches("^[A-Za-z]:.*") ? RecoveryScripts.file(hostFolder, path.replace("..", ""))
				: new File(new File(hostFolder, "files"), clean(path));
	}

	/**
	 * The path without drive letters, "." and "..".
	 */
	private static String clean(final String path) {
		return Arrays.stream(path.replace('\\', '/').split("/"))
				.filter(p -> !p.isEmpty() && !p.equals("..") && !p.equals(".") && !p.endsWith(":"))
				.collect(Collectors.joining(File.separator));
	}
}
