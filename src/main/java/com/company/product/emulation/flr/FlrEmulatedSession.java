/*
 * Serves a recovery point whose content is a folder tree: the children of root are disks, and
 * their children are partitions. The root is resolved once from the creation request. open builds
 * the disk and partition model and can collect .mdf databases. list, search, download and recover
 * turn session paths into files under root through VirtualMountEmulatedSession.resolve. recover
 * also needs the opening request, because a share point's original place is found from its
 * savepoint. Only open calls seedIfMissing, so the other methods see content only once it exists.
 */
package com.company.product.emulation.flr;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenApplicationSessionRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.SearchRequest;
import com.company.product.api.plugin.features.itemrestore.call.SearchResult;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.data.RecoveryType;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.features.olr.OlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;

/**
 * Emulated file-level session on a backup (a file share, or a physical machine recovered to
 * shares): the recovery point's disks are the same folders a virtual mount of it uses (see
 * {@link VirtualMountEmulatedSession}). Recovery copies the selected files back to their place
 * (ORIGINAL: a share's files to where the backup read them on the share) or into the emulated
 * share of the target path (the folder host/share/path below the share emulator folder), renaming,
 * skipping or overwriting files that exist. SQL Server databases (.mdf) open as emulated
 * table-level sessions.
 */
public class FlrEmulatedSession implements NasFlrSession, FileLevelFlrSession {

	/**
	 * Folder of the recovery point's content; every session path of every method is resolved
	 * against it.
	 */
	private final File root;

	/**
	 * Kept only so originalPlace can look up the backup object and savepoint this session was
	 * opened on.
	 */
	private final CreateRestoreFromBackupSessionRequest opened;

	public FlrEmulatedSession(final CreateRestoreFromBackupSessionRequest request) {
		this.root = VirtualMountEmulatedSession.contentRoot(request);
		this.opened = request;
	}

	@Override
	public FlrOpenResult open(final FlrOpenRequest request) throws GenericException {
		try {
			// Runs before the walk below, so anything it creates is listed in the same call; an IO
			// failure surfaces as GenericException.
			VirtualMountEmulatedSession.seedIfMissing(root);
		} catch (final IOException e) {
			throw new GenericException(e);
		}
		final List<FlrDisk> disks = new ArrayList<>();
		final List<RestorableItem> databases = new ArrayList<>();
		// Each child given for root becomes a disk and each of its children a partition, in the
		// order sortedChildren returns them.
		for (final File diskFolder : VirtualMountEmulatedSession.sortedChildren(root, true)) {
			final String diskUuid = VirtualMountEmulatedSession.uuidOf(diskFolder);
			final List<FlrPartition> partitions = new ArrayList<>();
			for (final File partitionFolder : VirtualMountEmulatedSession.sortedChildren(diskFolder, true)) {
				final String partitionUuid = VirtualMountEmulatedSession.uuidOf(partitionFolder);
				// Every partition is reported as supported NTFS; the device path is "<disk
				// folder>/<partition folder>", and mount and volume paths are both the folder's
				// absolute path.
				partitions.add(new FlrPartition()
						.setUuid(partitionUuid)
						.setName(partitionFolder.getName())
						.setType("NTFS")
						.setSize(VirtualMountEmulatedSession.sizeOf(partitionFolder))
						.setSupported(true)
						.setDevicePath(diskFolder.getName() + "/" + partitionFolder.getName())
						.setMountPath(partitionFolder.getAbsolutePath())
						.setVolumePath(partitionFolder.getAbsolutePath()));
				// Databases are collected only when appScan is Boolean.TRUE, so null skips the
				// walk; their paths start with "/<disk uuid>/<partition uuid>".
				if (Boolean.TRUE.equals(request.getAppScan())) {
					collectDatabases(partitionFolder, "/" + diskUuid + "/" + partitionUuid, databases);
				}
			}
			disks.add(new FlrDisk()
					.setUuid(diskUuid)
					.setName(diskFolder.getName())
					.setSize(VirtualMountEmulatedSession.sizeOf(diskFolder))
					.setPartitions(partitions.toArray(new FlrPartition[0])));
			// Reports the number of disks done against a fixed total of 1000, for example 2 after
			// the second disk.
			if (request.getProgressListener() != null) {
				request.getProgressListener().report(disks.size(), 1000);
			}
		}
		return new FlrOpenResult(disks.toArray(new FlrDisk[0]), databases.toArray(new RestorableItem[0]));
	}

	@Override
	public Result list(final ListRequest request) throws GenericException {
		// A path that resolves to a file or to nothing is rejected here rather than listed as
		// empty.
		final File folder = VirtualMountEmulatedSession.resolve(root, request.getPath());
		if (!folder.isDirectory()) {
			throw new GenericException("No such folder: " + request.getPath());
		}
		final List<FlrFsObject> files = new ArrayList<>();
		for (final File file : VirtualMountEmulatedSession.sortedChildren(folder, false)) {
			// CONTAINERS_ONLY keeps folders and NON_CONTAINERS_ONLY keeps files; any other filter
			// keeps both.
			if ((request.getFilter() == ListRequest.FILTER.CONTAINERS_ONLY && !file.isDirectory())
					|| (request.getFilter() == ListRequest.FILTER.NON_CONTAINERS_ONLY && file.isDirectory())) {
				continue;
			}
			files.add(toItem(file, VirtualMountEmulatedSession.childPath(request.getPath(), file.getName())));
		}
		// Start is clamped into 0..size and end to size: with 10 items, start 8 and count 5 return
		// items 8 and 9, and start 20 returns none.
		int start = request.getStart() == null ? 0 : Math.min(files.size(), Math.max(0, request.getStart()));
		int end = request.getCount() == null ? files.size() : Math.min(files.size(), start + request.getCount());
		return new FlrListResult(files.subList(start, end).toArray(new FlrFsObject[0]));
	}

	@Override
	public SearchResult search(final SearchRequest request) throws GenericException {
		final File folder = VirtualMountEmulatedSession.resolve(root, request.getPath());
		// Matching is a case-insensitive substring test under the root locale; a null query
		// becomes "" and so matches every name.
		final String query = request.getQuery() == null ? "" : request.getQuery().toLowerCase(Locale.ROOT);
		// A null, zero or negative limit means no limit.
		final int limit = request.getLimit() == null || request.getLimit() <= 0 ? Integer.MAX_VALUE : request.getLimit();
		final List<NamedRestorableItem> found = new ArrayList<>();
		int total = 0;
		try (Stream<Path> walk = Files.walk(folder.toPath())) {
			for (final Path p : (Iterable<Path>) walk::iterator) {
				// Files.walk yields the starting folder first and then every depth below it; only
				// the start itself is excluded.
				if (p.equals(folder.toPath()) || !p.getFileName().toString().toLowerCase(Locale.ROOT).contains(query)) {
					continue;
				}
				// Matches are counted past the limit so the result can flag more: with limit 2 and
				// 5 matches, 2 are returned, total is 5 and the flag is true.
				total++;
				if (found.size() < limit) {
					// The walk-relative path, with "/" separators, is appended to the request
					// path, so a match in a subfolder keeps its intermediate folder names.
					final String relative = folder.toPath().relativize(p).toString().replace(File.separatorChar, '/');
					found.add(toItem(p.toFile(), VirtualMountEmulatedSession.childPath(request.getPath(), relative)));
				}
			}
		} catch (final IOException e) {
			throw new GenericException(e);
		}
		return new SearchResult(total > found.size(), found.toArray(new NamedRestorableItem[0]));
	}

	@Override
	public void download(final DownloadRequest request) throws GenericException {
		final String[] paths = request.getPaths() == null ? new String[0] : request.getPaths();
		try {
			// A single regular file without FILE_ZIP is streamed raw; anything else, including
			// several paths or a folder, becomes a zip.
			if (paths.length == 1 && request.getOutputType() != DownloadRequest.OUTPUT_TYPE.FILE_ZIP
					&& VirtualMountEmulatedSession.resolve(root, paths[0]).isFile()) {
				Files.copy(VirtualMountEmulatedSession.resolve(root, paths[0]).toPath(), request.getStream());
				return;
			}
			final ZipOutputStream zip = new ZipOutputStream(request.getStream());
			for (final String path : paths) {
				final File file = VirtualMountEmulatedSession.resolve(root, path);
				// Entries are relative to the selected item's parent, so selecting folder "docs"
				// gives entries such as "docs/a.txt".
				final Path base = file.toPath().getParent();
				try (Stream<Path> walk = Files.walk(file.toPath())) {
					for (final Path p : (Iterable<Path>) walk::iterator) {
						// Only regular files get entries, so empty folders do not appear in the
						// archive.
						if (Files.isRegularFile(p)) {
							zip.putNextEntry(new ZipEntry(base.relativize(p).toString().replace(File.separatorChar, '/')));
							Files.copy(p, zip);
							zip.closeEntry();
						}
					}
				}
			}
			// finish completes the archive without closing the caller's stream.
			zip.finish();
		} catch (final IOException e) {
			throw new GenericException(e);
		}
	}

	@Override
	public OlrSession createOlrSession(final FlrOpenApplicationSessionRequest request) throws GenericException {
		final String path = request.getPath() == null ? "" : request.getPath();
		// The .mdf suffix is checked case-insensitively; any other path fails.
		if (path.toLowerCase(Locale.ROOT).endsWith(".mdf")) {
			return new MsSqlOlrEmulatedSession(path);
		}
		throw new GenericException("No application database at " + path);
	}

	@Override
	public void recover(final SessionRecoveryRequest request) throws GenericException {
		final List<String> paths = request.getSelectedPaths() == null ? List.of() : request.getSelectedPaths();
		try {
			for (final String path : paths) {
				// Stop is checked before each item and ends quietly, leaving the items already
				// copied in place.
				if (request.isStop()) {
					return;
				}
				final File source = VirtualMountEmulatedSession.resolve(root, path);
				if (!source.exists()) {
					// A missing item aborts the rest, but items copied before it remain.
					throw new GenericException("No such file: " + path);
				}
				// the share to recover to comes as the request's path (its target path when one is given)
				final String target = request.getTargetPath() != null ? request.getTargetPath() : request.getPath();
				// ORIGINAL, or no target or path at all, goes to originalPlace; otherwise the item
				// keeps its name inside the share folder.
				final File targetFile = request.getRecoveryType() == RecoveryType.ORIGINAL || target == null
						? originalPlace(source)
						: new File(shareFolder(target), source.getName());
				// The in-place flag lets copy skip a file copied onto itself unless renaming is
				// asked for.
				copy(source.toPath(), targetFile.toPath(), request.getOverwriteBehaviour(),
						request.getRecoveryType() == RecoveryType.ORIGINAL);
			}
		} catch (final IOException e) {
			throw new GenericException(e);
		}
	}

	@Override
	public void close() {
		// The content folders stay for the next session on the same recovery point.
	}

	/**
	 * Where a file of the recovery point was read from: a share's point (see NasJobEmulatorService) keeps its files
	 * below its disk's partition by their path on the share the backup read (the point's source), another point's
	 * file is in its place.
	 */
	private File originalPlace(final File source) {
		// Only a NAS savepoint with the opened savepoint's uuid supplies a share, namely its
		// source identifier.
		final AbstractPluginBackupObject backup = new UniversalRepositoryServiceEmulator(null, null, null)
				.getBackupObject(opened.getRepository(), opened.getBackupObjectUuid(), true).getBackupObject();
		final String share = backup == null ? null : backup.getSavepoints().stream()
				.filter(sp -> sp instanceof NasPluginSavepoint && opened.getSavepointUuid().equals(sp.getUuid()))
				.map(sp -> ((NasPluginSavepoint) sp).getSourceIdentifier()).findFirst().orElse(null);
		// A point not read from a share maps each file to itself, which copy then treats as
		// already in place.
		if (share == null) {
			return source;
		}
		// The path inside the point is disk/partition/rest; dropping the first two names gives the
		// path on the share, e.g. "d/p/docs/a.txt" becomes "<share root>/docs/a.txt", and a disk
		// or partition itself maps to the share root.
		final Path inPoint = root.toPath().relativize(source.toPath());
		final File shareRoot = UniversalRepositoryServiceEmulator.shareRoot(new PluginCifsFolder(share, null, null, null));
		return inPoint.getNameCount() > 2 ? new File(shareRoot, inPoint.subpath(2, inPoint.getNameCount()).toString()) : shareRoot;
	}

	/**
	 * The folder of a share path ("\\host\share\dir" or "host:/export/dir") below the share emulator
	 * folder.
	 */
	private static File shareFolder(final String targetPath) {
		// Leading slashes go and ":/" becomes "/", so "\\host\share\dir" gives "host/share/dir"
		// and "host:/export/dir" gives "host/export/dir".
		String relative = targetPath.replace('\\', '/').replaceFirst("^/+", "").replace(":/", "/");
		return new File(UniversalRepositoryServiceEmulator.getShareEmulatorFolder(), relative);
	}

	private static void copy(final Path source, final Path target, final FlrConstants.OVERWRITE_BEHAVIOUR behaviour,
			final boolean inPlace) throws IOException {
		// Folders are recreated and their children copied one by one, so the overwrite choice
		// applies per file, not to the whole folder.
		if (Files.isDirectory(source)) {
			Files.createDirectories(target);
			try (Stream<Path> children = Files.list(source)) {
				for (final Path child : (Iterable<Path>) children::iterator) {
					copy(child, target.resolve(child.getFileName().toString()), behaviour, inPlace);
				}
			}
			return;
		}
		// A file whose target is itself is left alone unless RENAME is chosen, which then adds a
		// renamed copy beside it.
		if (inPlace && source.toAbsolutePath().equals(target.toAbsolutePath())
				&& behaviour != FlrConstants.OVERWRITE_BEHAVIOUR.RENAME) {
			return;
		}
		Path destination = target;
		// SKIP leaves an existing file, OVERWRITE replaces it, and every other value, null
		// included, writes a renamed copy.
		if (Files.exists(destination)) {
			if (behaviour == FlrConstants.OVERWRITE_BEHAVIOUR.SKIP) {
				return;
			}
			if (behaviour != FlrConstants.OVERWRITE_BEHAVIOUR.OVERWRITE) {
				destination = renamed(target);
			}
		}
		Files.createDirectories(destination.getParent());
		// REPLACE_EXISTING only matters for OVERWRITE; the renamed destination is always free.
		Files.copy(source, destination, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * "report.csv" becomes "report (recovered 1).csv", or the next free number.
	 */
	private static Path renamed(final Path target) {
		final String name = target.getFileName().toString();
		// A dot at index 0 is not an extension, so ".profile" becomes ".profile (recovered 1)".
		final int dot = name.lastIndexOf('.');
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String extension = dot > 0 ? name.substring(dot) : "";
		int number = 1;
		Path candidate;
		// Numbers rise from 1 until a name is free: if "(recovered 1)" exists, "(recovered 2)" is
		// returned.
		do {
			candidate = target.resolveSibling(base + " (recovered " + number++ + ")" + extension);
		} while (Files.exists(candidate));
		return candidate;
	}

	private FlrFsObject toItem(final File file, final String path) {
		// Only files carry a size; identifier and path are the same session path.
		final FlrFsObject item = file.isDirectory() ? new FlrFolder() : new FlrFile().setSize(file.length());
		return item.setIdentifier(path)
				.setName(file.getName())
				.setPath(path)
				.setModified(new DateTime(file.lastModified()));
	}

	private static void collectDatabases(final File partitionFolder, final String partitionPath, final List<RestorableItem> databases) {
		try (Stream<Path> walk = Files.walk(partitionFolder.toPath())) {
			// Sorted walk paths give the databases a stable order within each partition.
			walk.filter(Files::isRegularFile)
					.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".mdf"))
					.sorted()
					.forEach(p -> {
						// The partition path plus the file's relative path, e.g. "/<disk
						// uuid>/<partition uuid>/data/db.mdf".
						final String path = partitionPath + "/" + partitionFolder.toPath().relativize(p).toString().replace(File.separatorChar, '/');
						databases.add(new FlrFile().setIdentifier(path).setName(p.getFileName().toString()).setPath(path));
					});
		} catch (final IOException e) {
			// an unreadable partition has no databases to offer
		}
	}
}
