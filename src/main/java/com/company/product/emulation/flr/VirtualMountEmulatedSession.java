/*
 * Emulates a virtual mount session by treating folders of this machine as the disks and partitions
 * of a recovery point. The constructor fixes the content root from the request's backup and
 * savepoint ids. open seeds sample content when that root has no subfolders, builds the disks,
 * partitions and databases from the folder tree, and, when a mount host is given, records the
 * partition mount paths in that host's emulator folder. list, search and download turn session
 * paths into files through resolve, which matches the first two segments against folder-derived
 * UUIDs or folder names. close removes nothing, so a later session on the same recovery point sees
 * the same content.
 */
package com.company.product.emulation.flr;

import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.SearchResult;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.ListRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountListResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountSearchRequest;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDatabase;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFolder;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFsObject;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Emulated virtual mount session: the disks of a recovery point are folders of this machine, below
 * "mount-emulator/&lt;backup&gt;/&lt;recovery point&gt;" in the repository emulator folder, one
 * folder per disk ("disk-0") holding one folder per partition ("volume-0"); a partition's folder is
 * its mount path. A recovery point seen for the first time gets a small sample content. Listing,
 * search and download read those folders; application databases are the .edb, .dit, .mdf and .ldf
 * files found on the partitions.
 */
public class VirtualMountEmulatedSession implements VirtualMountSession {

	/**
	 * Subfolder of the repository emulator folder under which contentRoot places every backup's
	 * recovery point folders.
	 */
	public static final String MOUNT_FOLDER = "mount-emulator";

	/**
	 * Compared with the lowercased text after the last dot, so "Mailbox Database.EDB" matches,
	 * while a name with no dot or ending in a dot never does.
	 */
	private static final List<String> DATABASE_EXTENSIONS = List.of("edb", "dit", "mdf", "ldf");
	/**
	 * Separator of session paths whatever the host's File.separatorChar is; relative paths taken
	 * from the file system are converted to it before use.
	 */
	private static final String SEPARATOR = "/";

	/**
	 * Recovery point folder of this session; it may not exist until open seeds it.
	 */
	private final File root;

	/**
	 * The machine the disks are mounted on; on this emulator every machine is this one.
	 */
	private final TransporterHostInfo mountHost;

	public VirtualMountEmulatedSession(final CreateRestoreFromBackupSessionRequest request, final TransporterHostInfo mountHost) {
		this.root = contentRoot(request);
		this.mountHost = mountHost;
	}

	/**
	 * The folder holding the disk folders of the request's recovery point.
	 */
	static File contentRoot(final CreateRestoreFromBackupSessionRequest request) {
		// For backup "b1" and savepoint "s1" this gives <repository emulator
		// folder>/mount-emulator/b1/s1; nothing is created here.
		return new File(new File(new File(UniversalRepositoryServiceEmulator.getRepositoryEmulatorFolder(), MOUNT_FOLDER),
				request.getBackupObjectUuid()), request.getSavepointUuid());
	}

	@Override
	public VirtualMountOpenResult open(final Request request) throws GenericException {
		try {
			// Seeding comes before the listing, so an empty or missing root still yields disk-0
			// with volume-0 and volume-1.
			seedIfMissing(root);
			final List<VirtualMountDisk> disks = new ArrayList<>();
			final List<VirtualMountDatabase> databases = new ArrayList<>();
			// Counts disks in sorted folder order, giving target names such as "localhost-disk-0"
			// and then "localhost-disk-1".
			int diskIndex = 0;
			for (final File diskFolder : sortedChildren(root, true)) {
				// The id depends only on the absolute path, so the same folder gets the same id in
				// every session and resolve can match it later.
				final String diskUuid = uuidOf(diskFolder);
				final List<VirtualMountPartition> partitions = new ArrayList<>();
				for (final File partitionFolder : sortedChildren(diskFolder, true)) {
					final String partitionUuid = uuidOf(partitionFolder);
					partitions.add(new VirtualMountPartition(partitionFolder.getName())
							.setUuid(partitionUuid)
							.setLabel(partitionFolder.getName())
							.setType("NTFS")
							.setSize(sizeOf(partitionFolder))
							.setSupported(true)
							.setDevice(diskFolder.getName() + SEPARATOR + partitionFolder.getName())
							.setMountPath(partitionFolder.getAbsolutePath())
							.setVolumePath(partitionFolder.getAbsolutePath()));
					// Each database gets a session path "/diskUuid/partitionUuid/relative", the
					// same form resolve accepts.
					collectDatabases(partitionFolder, SEPARATOR + diskUuid + SEPARATOR + partitionUuid, databases);
				}
				disks.add(new VirtualMountDisk()
						.setUuid(diskUuid)
						.setName(diskFolder.getName())
						.setTargetName((mountHost == null || mountHost.getHost() == null ? "localhost" : mountHost.getHost()) + "-disk-" + diskIndex++)
						.setSize(sizeOf(diskFolder))
						.setPartitions(partitions.toArray(new VirtualMountPartition[0])));
			}
			// The file is overwritten with one mount path per line, ordered by disk and then by
			// partition.
			if (mountHost != null) {
				// the machine holds the partitions mounted on it (see FileScripts)
				final File host = TransporterServiceEmulator.getTransporterEmulatorFolder(mountHost.getHost());
				Files.createDirectories(host.toPath());
				Files.write(new File(host, FileScripts.MOUNTS_FILE).toPath(), Arrays.stream(disks.toArray(new VirtualMountDisk[0]))
						.flatMap(d -> Arrays.stream(d.getPartitions())).map(VirtualMountPartition::getMountPath).toList(), StandardCharsets.UTF_8);
			}
			return new VirtualMountOpenResult(disks.toArray(new VirtualMountDisk[0]), databases.toArray(new VirtualMountDatabase[0]));
		} catch (final IOException e) {
			// Any file system failure while seeding, walking or writing reaches the caller as a
			// GenericException.
			throw new GenericException(e);
		}
	}

	@Override
	public VirtualMountListResult list(final ListRequest request) throws GenericException {
		// A null or "/" path resolves to the content root.
		final File folder = resolve(request.getPath());
		// Also thrown when the path names a regular file rather than a folder.
		if (!folder.isDirectory()) {
			throw new GenericException("No such folder: " + request.getPath());
		}
		final List<VirtualMountFsObject> files = new ArrayList<>();
		for (final File file : sortedChildren(folder, false)) {
			// Child paths keep the form of the request path, so a request using folder names
			// yields items whose paths also use names rather than UUIDs.
			files.add(toItem(file, childPath(request.getPath(), file.getName())));
		}
		return new VirtualMountListResult(files.toArray(new VirtualMountFsObject[0]));
	}

	@Override
	public SearchResult search(final VirtualMountSearchRequest request) throws GenericException {
		final File folder = resolve(request.getPath());
		// An empty token matches every name, since contains("") is always true.
		final String token = request.getToken() == null ? "" : request.getToken().toLowerCase(Locale.ROOT);
		// A null or non-positive limit means no limit.
		final int limit = request.getLimit() == null || request.getLimit() <= 0 ? Integer.MAX_VALUE : request.getLimit();
		final List<NamedRestorableItem> found = new ArrayList<>();
		// An array so the lambda can count; it counts every match, including those past the limit.
		final int[] total = {0};
		// Walking a folder that does not exist throws an IOException, which becomes a
		// GenericException.
		try (Stream<Path> walk = Files.walk(folder.toPath())) {
			walk.filter(p -> !p.equals(folder.toPath()))
					.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).contains(token))
					.forEach(p -> {
						total[0]++;
						if (found.size() < limit) {
							final String relative = folder.toPath().relativize(p).toString().replace(File.separatorChar, '/');
							found.add(toItem(p.toFile(), childPath(request.getPath(), relative)));
						}
						if (request.getProgressListener() != null) {
							// Reports the running match count after each match, with 0 as the
							// second value.
							request.getProgressListener().report(total[0], 0);
						}
					});
		} catch (final IOException e) {
			throw new GenericException(e);
		}
		// The flag is true when more matched than were returned; a limit of 2 with 5 matches gives
		// true and two items.
		return new SearchResult(total[0] > found.size(), found.toArray(new NamedRestorableItem[0]));
	}

	@Override
	public void download(final DownloadRequest request) throws GenericException {
		// With no paths the code falls through to the zip branch and writes an archive with no
		// entries.
		final String[] paths = request.getPaths() == null ? new String[0] : request.getPaths();
		final OutputStream stream = request.getStream();
		try {
			// Only a single regular file, when the output type is not FILE_ZIP, is copied raw;
			// folders and multiple paths are always zipped.
			if (paths.length == 1 && request.getOutputType() != DownloadRequest.OUTPUT_TYPE.FILE_ZIP && resolve(paths[0]).isFile()) {
				Files.copy(resolve(paths[0]).toPath(), stream);
				return;
			}
			// The zip is finished but never closed, so the caller's stream stays open.
			final ZipOutputStream zip = new ZipOutputStream(stream);
			for (final String path : paths) {
				final File file = resolve(path);
				// Entries are relative to the parent of each requested path, so requesting
				// ".../Public/Documents" yields entries such as "Documents/readme.txt".
				final Path base = file.toPath().getParent();
				try (Stream<Path> walk = Files.walk(file.toPath())) {
					for (final Path p : (Iterable<Path>) walk::iterator) {
						// Only regular files become entries, so empty folders are absent from the
						// archive; two paths yielding the same entry name make the zip stream
						// throw.
						if (Files.isRegularFile(p)) {
							zip.putNextEntry(new ZipEntry(base.relativize(p).toString().replace(File.separatorChar, '/')));
							Files.copy(p, zip);
							zip.closeEntry();
						}
					}
				}
			}
			// Writes the archive's central directory without closing the underlying stream.
			zip.finish();
		} catch (final IOException e) {
			throw new GenericException(e);
		}
	}

	@Override
	public void close() {
		// The mount folders stay for the next session on the same recovery point.
	}

	/**
	 * The folder of a session path "/diskUuid/partitionUuid/rest"; the root for "/".
	 */
	private File resolve(final String path) throws GenericException {
		return resolve(root, path);
	}

	/**
	 * The file of a session path below the content root.
	 */
	static File resolve(final File root, final String path) throws GenericException {
		File current = root;
		final String[] parts = path == null ? new String[0] : path.split(SEPARATOR);
		int depth = 0;
		for (final String part : parts) {
			if (part.isEmpty()) {
				continue;
			}
			// The first two segments select a disk and then a partition by UUID or folder name; an
			// unmatched segment falls back to a child of that name, which may not exist.
			if (depth < 2) {
				current = Arrays.stream(sortedChildren(current, true))
						.filter(f -> uuidOf(f).equals(part) || f.getName().equals(part))
						.findFirst()
						.orElse(new File(current, part));
			} else {
				// Below the partition level every segment is taken literally, and ".." is refused
				// there.
				if (part.equals("..")) {
					throw new GenericException("Invalid path: " + path);
				}
				current = new File(current, part);
			}
			depth++;
		}
		return current;
	}

	private VirtualMountFsObject toItem(final File file, final String path) {
		// Folders get null where files get their length; the session path is passed as both the
		// first and last argument.
		return file.isDirectory()
				? new VirtualMountFolder(path, file.getName(), null, file.lastModified(), path)
				: new VirtualMountFile(path, file.getName(), file.length(), file.lastModified(), path);
	}

	static String childPath(final String parent, final String name) {
		// A null or empty parent counts as "/", and no doubled separator is produced: "/d/p" and
		// "/d/p/" with "a" both give "/d/p/a".
		final String base = parent == null || parent.isEmpty() ? SEPARATOR : parent;
		return base.endsWith(SEPARATOR) ? base + name : base + SEPARATOR + name;
	}

	private void collectDatabases(final File partitionFolder, final String partitionPath, final List<VirtualMountDatabase> databases) throws IOException {
		try (Stream<Path> walk = Files.walk(partitionFolder.toPath())) {
			walk.filter(Files::isRegularFile)
					.filter(p -> {
						final String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
						final int dot = name.lastIndexOf('.');
						return dot >= 0 && DATABASE_EXTENSIONS.contains(name.substring(dot + 1));
					})
					.sorted()
					.forEach(p -> {
						final String relative = partitionFolder.toPath().relativize(p).toString().replace(File.separatorChar, '/');
						final String path = partitionPath + SEPARATOR + relative;
						databases.add(new VirtualMountDatabase().setIdentifier(path).setName(p.getFileName().toString()).setPath(path));
					});
		}
	}

	static void seedIfMissing(final File root) throws IOException {
		// Seeds when the root is missing or has no subfolders; a root holding only files is seeded
		// too, and existing content is never touched.
		if (root.isDirectory() && sortedChildren(root, true).length > 0) {
			return;
		}
		final File volume = new File(new File(root, "disk-0"), "volume-0");
		write(new File(volume, "Users/Public/Documents/readme.txt"), "Sample document of an emulated recovery point.\n");
		write(new File(volume, "Users/Public/Documents/report.csv"), "month,total\njanuary,10\nfebruary,12\n");
		// an Exchange mailbox store (see ExchangeScripts) with one mail
		final File edb = new File(volume, "Program Files/Exchange Server/Mailbox/Mailbox Database/Mailbox Database.edb");
		Files.createDirectories(edb.getParentFile().toPath());
		// The mailbox store is a zip archive, with one entry per mail named by mailbox, folder and
		// file.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(edb.toPath()))) {
			zip.putNextEntry(new ZipEntry("Administrator/Inbox/welcome.eml"));
			zip.write("From: admin@example.local\r\nTo: admin@example.local\r\nSubject: Welcome\r\n\r\nSample mail of an emulated recovery point.\r\n"
					.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		// the Active Directory database (see MsAdEmulatorOperations) with the domain and its administrator
		write(new File(volume, "Windows/NTDS/ntds.dit"), "dn: DC=example,DC=local\nobjectClass: domainDNS\n\n"
				+ "dn: CN=Users,DC=example,DC=local\nobjectClass: container\n\n"
				+ "dn: CN=Administrator,CN=Users,DC=example,DC=local\nobjectClass: user\nsAMAccountName: Administrator\n");
		// A second partition with plain data and no database files.
		write(new File(new File(new File(root, "disk-0"), "volume-1"), "Data/archive.txt"), "Archived data.\n");
	}

	private static void write(final File file, final String content) throws IOException {
		// Creates missing parent folders and overwrites any existing file.
		Files.createDirectories(file.getParentFile().toPath());
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	static File[] sortedChildren(final File folder, final boolean foldersOnly) {
		// listFiles returns null for a missing folder or a non-folder, which becomes an empty
		// array below.
		final File[] children = folder.listFiles(f -> !foldersOnly || f.isDirectory());
		if (children == null) {
			return new File[0];
		}
		// Folders sort before files because false orders before true, then names follow
		// case-insensitive order.
		Arrays.sort(children, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName, String.CASE_INSENSITIVE_ORDER));
		return children;
	}

	static String uuidOf(final File folder) {
		// A name-based (MD5, version 3) UUID of the absolute path, so moving the repository
		// emulator folder changes every id.
		return UUID.nameUUIDFromBytes(folder.getAbsolutePath().getBytes(StandardCharsets.UTF_8)).toString();
	}

	static long sizeOf(final File folder) {
		try (Stream<Path> walk = Files.walk(folder.toPath())) {
			// Sums the lengths of all regular files below the folder; an IOException when opening
			// the walk, such as for a missing folder, yields 0.
			return walk.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		} catch (final IOException e) {
			return 0L;
		}
	}
}
