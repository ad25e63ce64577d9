package com.company.product.emulation.plugin.universal.transporter;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest;
import com.company.product.api.plugin.features.indexing.call.FileIndexingProgressListener;
import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.company.product.api.plugin.features.indexing.model.FileIndexingTask;
import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.features.repository.model.PluginNetworkFolder;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.services.util.version.VersionService;
import com.company.product.emulation.flr.FileScripts;
import com.company.product.emulation.flr.RecoveryScripts;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.nakivo.proxy.active.client.ActiveProxyClient;
import com.nakivo.proxy.active.server.ActiveProxyServerSocket;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Emulated transporter commands. Every transporter host is a folder of this machine (under the folder of the
 * system property {@value #SYSTEM_PROPERTY_TRANSPORTER_EMULATOR_FOLDER}, by default "transporter-emulator"
 * in the temporary folder). A transporter answers a probe with a uuid derived from its host name and port, a
 * certificate fingerprint derived from its host name alone (it keeps its certificate when moved to another port), and the
 * product's own version (or the version written in {@value #VERSION_FILE} of its folder, for an outdated or newer
 * transporter); a host whose folder holds {@value #OFFLINE_FILE} is unreachable, one whose folder holds a pre-shared key in
 * {@value #KEY_FILE} refuses a probe without that key. An active direct connect
 * transporter answers with its own uuid while its connection to the listener is open, and is unreachable otherwise.
 * Uploaded files are written into the host folder; commands are not run, they are recorded in {@value #COMMAND_LOG_FILE} of
 * the host folder and echoed to the request's output stream, except {@code pwd} (answered with the root of the host
 * folder, where files uploaded by bare name land), the Windows install location query (the host folder, drive C:)
 * and the host information script of a Linux
 * machine, answered with the facts of this machine ({@link LinuxHostFacts}); a command whose binary is named in
 * {@value #FAILING_COMMANDS_FILE}, or whose arguments hold a line of it (e.g. a host the transporter cannot reach),
 * fails with exit code 1. A listing of the running services ({@code systemctl --type=service}, {@code sc query}) is
 * answered with the lines of {@value #SERVICES_FILE} of the host folder, the services the emulated host runs. The
 * Windows host information script is answered with this machine's facts as those of a Windows machine at the host's
 * address, its system named by the rows of {@value #WINDOWS_FILE} of the host folder (or of the resource of that name).
 * File indexing lists the files of the host folder's {@value #FILES_FOLDER} (drive C:).
 */
public class TransporterServiceEmulator implements TransporterService {

	public static final String SYSTEM_PROPERTY_TRANSPORTER_EMULATOR_FOLDER = "transporter.emulator.folder";
	public static final String OFFLINE_FILE = "offline.txt";
	public static final String VERSION_FILE = "version.txt";
	public static final String KEY_FILE = "key.txt";
	public static final String COMMAND_LOG_FILE = "commands.log";
	public static final String FAILING_COMMANDS_FILE = "failing-commands.txt";
	public static final String FILES_FOLDER = "files";
	public static final String SERVICES_FILE = "services.txt";
	public static final String WINDOWS_FILE = "emulated-windows.txt";

	private final LogService ls;

	public TransporterServiceEmulator(final LogService ls) {
		this.ls = ls;
	}

	public static File getTransporterEmulatorFolder(final String host) {
		final String property = System.getProperty(SYSTEM_PROPERTY_TRANSPORTER_EMULATOR_FOLDER);
		final File base = StringUtils.isEmpty(property)
				? new File(System.getProperty("java.io.tmpdir"), "transporter-emulator")
				: new File(property).getAbsoluteFile();
		return new File(base, StringUtils.isEmpty(host) ? "default" : host.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	@Override
	public ProbeTransporterResponse probeTransporter(final ProbeTransporterRequest request) {
		final TransporterHostInfo transporter = request.getTransporter();
		final String host = transporter == null ? null : transporter.getHost();
		final File folder = getTransporterEmulatorFolder(host);
		if (new File(folder, OFFLINE_FILE).exists()) {
			return new ProbeTransporterResponse(TransporterConstants.TRANSPORTER_CONNECTION_ERROR.HOST_UNREACHABLE);
		}
		// An active direct connect transporter is reached through its connection to the listener, under its own uuid.
		final boolean active = transporter != null && transporter.isActiveDirectConnect() && transporter.getUuid() != null;
		if (active && !isConnected(transporter.getUuid())) {
			return new ProbeTransporterResponse(TransporterConstants.TRANSPORTER_CONNECTION_ERROR.HOST_UNREACHABLE);
		}
		// a transporter that holds a pre-shared key refuses a connection without that key
		final File key = new File(folder, KEY_FILE);
		try {
			if (key.exists() && !Files.readString(key.toPath(), StandardCharsets.UTF_8).trim().equals(transporter == null ? null : transporter.getKey())) {
				return new ProbeTransporterResponse(TransporterConstants.TRANSPORTER_CONNECTION_ERROR.TRANSPORTER_PROXY_FAIL_AUTHENTICATION);
			}
		} catch (IOException e) {
			return new ProbeTransporterResponse(TransporterConstants.TRANSPORTER_CONNECTION_ERROR.OTHER);
		}
		folder.mkdirs();
		final String identity = host + ":" + (transporter == null || transporter.getPort() == null ? "" : transporter.getPort());
		final CapabilityInfo capabilityInfo = new CapabilityInfo()
				.setOs(System.getProperty("os.name"))
				.setOsVersion(System.getProperty("os.version"))
				.setArchitecture(System.getProperty("os.arch"))
				.setTapeSupported(true);
		return new ProbeTransporterResponse()
				.setAvailable(true)
				.setUuid(active ? transporter.getUuid() : UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString())
				.setVersion(getVersion(folder))
				.setFingerprint(String.format("%08x", Objects.hashCode(host)))
				.setBiosSerialNumber("EMU-" + Integer.toHexString(Objects.hashCode(host)))
				.setCapabilityInfo(capabilityInfo);
	}

	private static boolean isConnected(final String uuid) {
		final ActiveProxyClient client = ActiveProxyServerSocket.getClient(uuid);
		return client != null && client.isConnected();
	}

	private static String getVersion(final File folder) {
		final File file = new File(folder, VERSION_FILE);
		try {
			return file.exists() ? Files.readString(file.toPath(), StandardCharsets.UTF_8).trim()
					: VersionService.getProductVersion().getVersion();
		} catch (IOException e) {
			return VersionService.getProductVersion().getVersion();
		}
	}

	@Override
	public ExecuteCommandResponse executeCommand(final ExecuteCommandRequest request) throws GenericException {
		final String host = request.getHostInfo() == null ? null : request.getHostInfo().getHost();
		final File folder = getTransporterEmulatorFolder(host);
		if (new File(folder, OFFLINE_FILE).exists()) {
			throw new GenericException("Transporter " + host + " is not reachable");
		}
		if (request.getStopCheckCallback() != null && request.getStopCheckCallback().isStopped()) {
			return ExecuteCommandResponse.stopped(-1);
		}
		final String commandLine = request.getBinary() + (request.getArguments() == null ? ""
				: " " + Arrays.stream(request.getArguments()).collect(Collectors.joining(" ")));
		try {
			Files.createDirectories(folder.toPath());
			Files.writeString(new File(folder, COMMAND_LOG_FILE).toPath(),
					request.getTarget() + " " + request.getUsername() + ": " + commandLine + System.lineSeparator(),
					StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
			final boolean fails = isFailing(folder, request.getBinary(), commandLine);
			// a share's connection check fails when the share emulator folder does not hold the share, as an export to it does
			final String unreachable = fails ? null : unreachableShare(request.getArguments());
			if (unreachable != null) {
				if (request.getOutputStream() != null) {
					request.getOutputStream().write(unreachable.getBytes(StandardCharsets.UTF_8));
				}
				return ExecuteCommandResponse.failed(1).setDelivery(ExecuteCommandResponse.DELIVERY.ACCEPTED);
			}
			// the item recovery scripts of Exchange and SQL Server run on the machine's emulated servers
			final Integer script = fails ? null : RecoveryScripts.run(folder, request.getArguments());
			if (script != null) {
				return script == 0 ? ExecuteCommandResponse.success(0)
						: ExecuteCommandResponse.failed(script).setDelivery(ExecuteCommandResponse.DELIVERY.ACCEPTED);
			}
			final OutputStream out = request.getOutputStream();
			final String oracle = fails || out == null ? null : OracleDatabaseFacts.answer(folder, commandLine);
			if (out != null) {
				// The host information script (Linux or Windows) is answered with this machine's facts, an Oracle database's RMAN
				// and SQL*Plus scripts as an open database with its backups; other commands are echoed.
				// the file recovery scripts list and copy the files of the partitions mounted on the machine
				final String files = fails ? null : FileScripts.run(folder, request.getArguments());
				final String answer = !fails && LinuxHostFacts.isHostInfoScript(request.getBinary(), request.getArguments())
						? LinuxHostFacts.collect(request.getArguments()[request.getArguments().length - 1])
						: !fails && LinuxHostFacts.isWindowsHostInfoScript(request.getBinary(), request.getArguments())
						? LinuxHostFacts.collectWindows(new File(folder, WINDOWS_FILE).exists()
								? Files.readString(new File(folder, WINDOWS_FILE).toPath())
								: IOUtils.resourceToString("/" + WINDOWS_FILE, StandardCharsets.UTF_8), host)
						// uploads by bare name land in the host folder's root, the transporter's working folder
						: !fails && request.getArguments() != null && "pwd".equals(request.getArguments()[request.getArguments().length - 1])
								? "/" + System.lineSeparator()
						// the Windows transporter's install location is the host folder, drive C:
						: !fails && commandLine.contains("reg query") && commandLine.contains("/v InstallLocation")
								? "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall" + System.lineSeparator()
										+ "    InstallLocation    REG_SZ    C:"
						: oracle != null ? oracle
						: files != null ? files
						: !fails && (commandLine.contains("systemctl --type=service") || commandLine.contains("sc query"))
								&& new File(folder, SERVICES_FILE).exists() ? Files.readString(new File(folder, SERVICES_FILE).toPath())
						: "emulated: " + commandLine + System.lineSeparator();
				out.write(answer.getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
			ls.getDefaultLogger().info("Emulator: " + host + " ran " + commandLine + (fails ? " (failed)" : ""));
			// a database refusing the login fails the script, as RMAN and SQL*Plus do
			return fails || (oracle != null && oracle.startsWith("ERROR:")) ? ExecuteCommandResponse.failed(1).setDelivery(ExecuteCommandResponse.DELIVERY.ACCEPTED)
					: ExecuteCommandResponse.success(0);
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	@Override
	public void uploadFile(final UploadFileRequest request) throws GenericException {
		final String host = request.getHostInfo() == null ? null : request.getHostInfo().getHost();
		final File folder = getTransporterEmulatorFolder(host);
		if (new File(folder, OFFLINE_FILE).exists()) {
			throw new GenericException("Transporter " + host + " is not reachable");
		}
		final File target = new File(new File(folder, FILES_FOLDER), safePath(request.getTargetPath()));
		try (InputStream in = request.getInputStream()) {
			Files.createDirectories(target.getParentFile().toPath());
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	@Override
	public CollectFileLevelInfoResponse collectFileLevelInfo(final CollectFileLevelInfoRequest request) throws GenericException {
		final File root = new File(getTransporterEmulatorFolder("physical-" + request.getPhysicalDiscoveryItemId()), FILES_FOLDER);
		final File target = new File(root, safePath(request.getTargetFolder()));
		final CollectFileLevelInfoResponse response = new CollectFileLevelInfoResponse().setIsExist(target.exists());
		switch (request.getCommand()) {
			case LIST_FOLDER -> response.setRawDataResult(listFolder(request.getTargetFolder(), target));
			case CHECK_FOLDER -> response.setRawDataResult(String.valueOf(target.isDirectory()));
			case GET_MOUNTED_ON -> response.setRawDataResult(StringUtils.defaultString(request.getVolumeName(), "/"));
			default -> throw new GenericException("Unknown command " + request.getCommand());
		}
		return response;
	}

	/**
	 * Copies the files from the transporter's folder to the agent's folder, under the recovery path. An
	 * existing file is kept (SKIP), replaced (OVERWRITE) or the copy gets a numbered name (RENAME).
	 */
	@Override
	public void transferFileFromTransporterToVmAgent(final FlrCopyFileFromTransporterToVmAgentRequest request) throws GenericException {
		final File from = new File(getTransporterEmulatorFolder(request.getSourceTransporter() == null ? null
				: request.getSourceTransporter().getHost()), FILES_FOLDER);
		final File to = new File(new File(getTransporterEmulatorFolder(request.getTargetVmAgent() == null ? null
				: request.getTargetVmAgent().getHost()), FILES_FOLDER), safePath(request.getRecoveryPath()));
		try {
			for (String path : request.getFilePaths()) {
				final File source = new File(from, safePath(path));
				if (!source.exists()) {
					throw new GenericException("No file " + path + " on the transporter");
				}
				File target = new File(to, source.getName());
				if (target.exists()) {
					final FlrConstants.OVERWRITE_BEHAVIOUR behaviour = request.getOverwriteBehaviour() == null
							? FlrConstants.OVERWRITE_BEHAVIOUR.RENAME : request.getOverwriteBehaviour();
					if (behaviour == FlrConstants.OVERWRITE_BEHAVIOUR.SKIP) {
						continue;
					}
					if (behaviour == FlrConstants.OVERWRITE_BEHAVIOUR.RENAME) {
						int i = 1;
						while (target.exists()) {
							target = new File(to, source.getName() + "." + i++);
						}
					}
				}
				if (source.isDirectory()) {
					org.apache.commons.io.FileUtils.copyDirectory(source, target);
				} else {
					org.apache.commons.io.FileUtils.copyFile(source, target);
				}
			}
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	/**
	 * Indexes, for each task, the files of the host folder (drive C:, the drive letter dropped as for uploads) below the
	 * task's path, leaving out the skipped folders at the top of the volume; each volume's files and folders are
	 * reported at once, by their full path in the volume.
	 */
	@Override
	public void executeFileIndexingCommand(final TransporterHostInfo host, final List<FileIndexingTask> tasks,
			final FileIndexingProgressListener listener, final StopCheckCallback stopCheckCallback) throws GenericException {
		final File files = new File(getTransporterEmulatorFolder(host == null ? null : host.getHost()), FILES_FOLDER);
		int done = 0;
		for (FileIndexingTask task : tasks) {
			if (stopCheckCallback != null && stopCheckCallback.isStopped()) {
				return;
			}
			final Path volume = new File(files, safePath(task.getPath())).toPath();
			final List<FileIndexingObject> objects = new ArrayList<>();
			if (Files.isDirectory(volume)) {
				try (Stream<Path> walk = Files.walk(volume)) {
					for (Path p : walk.sorted().toList()) {
						final Path relative = volume.relativize(p);
						if (relative.toString().isEmpty() || (task.getSkippedFolders() != null
								&& task.getSkippedFolders().contains(relative.getName(0).toString()))) {
							continue;
						}
						final File file = p.toFile();
						objects.add(new FileIndexingObject().setFullName(StringUtils.appendIfMissing(task.getPath(), "\\")
										+ relative.toString().replace(File.separatorChar, '\\'))
								.setModified(file.lastModified()).setSize(file.isFile() ? file.length() : null).setAdded(true).setFile(file.isFile()));
					}
				} catch (IOException e) {
					throw new GenericException(e);
				}
			}
			if (!listener.report(task, objects, ++done * 100 / tasks.size())) {
				return;
			}
		}
	}

	/**
	 * The failure text of a share's connection check (the mount check script on Linux, {@code net use} on Windows) whose
	 * share is not in the share emulator folder; null for other commands and for a share that is there.
	 */
	private static String unreachableShare(final String[] arguments) {
		final boolean linux = arguments != null && arguments.length >= 5 && "-c".equals(arguments[0])
				&& arguments[1].contains("mount -t \"$2\"");
		final String windowsShare = arguments != null && arguments.length == 2 && arguments[1].startsWith("net use \"")
				&& arguments[1].contains(" /persistent:no && net use \"")
				? StringUtils.substringBetween(arguments[1], "net use \"", "\"") : null;
		if (!linux && windowsShare == null) {
			return null;
		}
		final PluginNetworkFolder share = linux && "nfs".equals(arguments[4]) ? new PluginNfsFolder(arguments[3], null)
				: new PluginCifsFolder(linux ? arguments[3] : windowsShare, null, null, null);
		try {
			if (UniversalRepositoryServiceEmulator.shareRoot(share).isDirectory()) {
				return null;
			}
		} catch (IllegalArgumentException e) {
			// not a share address: not there
		}
		return linux ? "mount error(112): Host is down" : "System error 53 has occurred.";
	}

	private static boolean isFailing(final File folder, final String binary, final String commandLine) throws IOException {
		final File file = new File(folder, FAILING_COMMANDS_FILE);
		if (!file.exists() || binary == null) {
			return false;
		}
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).stream().map(String::trim)
				.anyMatch(line -> !line.isEmpty() && (binary.endsWith(line) || commandLine.contains(" " + line)));
	}

	/**
	 * The path inside the host folder: drive letters and ".." are dropped, so the file stays in it.
	 */
	/**
	 * A folder listing as the machine's listing script prints it: on Linux (an absolute path) the folder itself, then
	 * "<epoch seconds> <absolute path>" for each subfolder; on Windows, for no path, the drives as "<id> <type 3>
	 * <label>" (the host folder is drive C:), otherwise three lines for each entry: "d" for a folder, the epoch seconds,
	 * the name, and for a missing folder PowerShell's error that it finds no such item.
	 */
	private static String listFolder(final String path, final File target) {
		final File[] entries = target.listFiles();
		if (entries == null) {
			return path == null || path.startsWith("/") ? "" : "Get-ChildItem : Cannot find path '" + path + "' because it does not exist.\n"
					+ "    + CategoryInfo          : ObjectNotFound: (" + path + ":String) [Get-ChildItem], ItemNotFoundException\n";
		}
		Arrays.sort(entries);
		final StringBuilder out = new StringBuilder();
		if (path != null && path.startsWith("/")) {
			out.append(target.lastModified() / 1000).append(' ').append(path).append('\n');
			for (File entry : entries) {
				if (entry.isDirectory()) {
					out.append(entry.lastModified() / 1000).append(' ').append(path.equals("/") ? "" : path).append('/').append(entry.getName()).append('\n');
				}
			}
		} else if (path == null) {
			out.append("C: 3 ").append(target.getParentFile().getName()).append('\n');
		} else {
			for (File entry : entries) {
				out.append(entry.isDirectory() ? "d" : "-").append('\n').append(entry.lastModified() / 1000).append('\n').append(entry.getName()).append('\n');
			}
		}
		return out.toString();
	}

	private static String safePath(final String path) {
		if (path == null) {
			return "";
		}
		return Arrays.stream(path.replace('\\', '/').split("/"))
				.filter(p -> !p.isEmpty() && !p.equals("..") && !p.equals(".") && !p.endsWith(":"))
				.collect(Collectors.joining(File.separator));
	}
}
