/*
 * Runs only NAS share backups. It resolves the share's folder from the source machine's address,
 * walks each job path, collects the non-excluded regular files and builds one PboDisk item per
 * path with its byte total. The shared doVmBackup then runs with a kind that makes NAS backup
 * objects and savepoints. On success, that kind copies the collected files into the virtual-mount
 * folder of the first savepoint, so the file list built here is consumed later, inside finished.
 */
package com.company.product.emulation.plugin.nas.job;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PluginCifsFolder;
import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.nas.job.NasBackupJob;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginSavepoint;
import com.company.product.emulation.flr.VirtualMountEmulatedSession;
import com.company.product.emulation.plugin.universal.job.AbstractJobEmulatorService;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.vmware.job.VmwareVmBackupFinishedJobStateInfoImpl;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * The emulated NAS plugin's jobs: a share backup reads the share as the emulated transporter sees it (its folder in
 * the share emulator folder) and is a file-level backup as a physical machine's: one item per backed-up folder, one
 * savepoint per run in the share's backup object. The savepoint's files (those of the job's folders but the excluded
 * ones) are kept where the emulated virtual mount shows the savepoint, below disk-0/share by their path in the share.
 */
public class NasJobEmulatorService extends AbstractJobEmulatorService {

	public NasJobEmulatorService(final LogService ls, final ProductMetadataService pms, final LocalizationService locs) {
		super(ls, pms, locs);
	}

	@Override
	public ExtendedCallResult execute(final ExecuteJobRequest request) {
		logEventsWhenNoListener(request);
		// A null job is reported with null as the type name.
		if (!(request.getJob() instanceof NasBackupJob job)) {
			throw new FeatureNotSupportedException("NAS emulator does not run " + (request.getJob() == null ? null : request.getJob().getClass().getSimpleName()));
		}
		final String address = job.getSourceMachine() == null ? null : job.getSourceMachine().getIdentifier();
		// A null address leaves share null, so every walk is empty and each item gets size 0.
		final Path share = address == null ? null : UniversalRepositoryServiceEmulator.shareRoot(new PluginCifsFolder(address, null, null, null)).toPath();
		final List<PathMatcher> exclusions = (job.getExcludedPaths() == null ? List.<String>of() : job.getExcludedPaths()).stream()
				.map(p -> FileSystems.getDefault().getPathMatcher("glob:" + p.replace('\\', '/').replaceAll("^/+|/+$", ""))).toList();
		final List<Path> files = new ArrayList<>();
		final List<PboDisk> items = new ArrayList<>();
		try {
			// With no paths, the single empty path stands for the whole share.
			for (String folder : job.getPaths() == null || job.getPaths().isEmpty() ? List.of("") : job.getPaths()) {
				long size = 0;
				// Leading slashes are stripped because resolving an absolute path would leave the
				// share; /docs resolves to share/docs.
				try (Stream<Path> walk = share == null ? Stream.empty() : Files.walk(share.resolve(folder.replace('\\', '/').replaceAll("^/+", "")))) {
					// Paths are made share-relative, so the exclusions and later the copy see them
					// as paths in the share.
					for (Path file : walk.filter(Files::isRegularFile).map(share::relativize).filter(p -> !isExcluded(exclusions, p)).toList()) {
						files.add(file);
						size += Files.size(share.resolve(file));
					}
				}
				// Only the first item is the root, and the capacity is truncated to whole KB: 1500
				// bytes gives 1. The empty path is named after the address.
				items.add(new PboDisk().setIdentifier(folder).setName(folder.isEmpty() ? address : folder).setCapacityKb(size / 1024).setIsRoot(items.isEmpty()));
			}
		} catch (IOException e) {
			// a folder the share does not hold: the plugin reports no backup object, so the run fails
			log.error("Emulator: cannot read share " + address, e);
			// Any read error drops every item, even those of folders read earlier; the empty list
			// then makes the source identifier null below.
			items.clear();
		}
		return doVmBackup(new VmBackup(job.getName(), job.getTargetBackupRepository(), job.getTargetBackupObject(),
				items.isEmpty() ? null : address, job.getSourceMachine() == null ? null : job.getSourceMachine().getName(),
				items, job.isFullBackup(), null), new VmBackupKind() {
			@Override
			public AbstractPluginBackupObject newBackupObject() {
				return new NasPluginBackupObject().setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.FILE_LEVEL);
			}

			@Override
			public AbstractPluginSavepoint newSavepoint(final String shareIdentifier) {
				return new NasPluginSavepoint().setSourceIdentifier(shareIdentifier);
			}

			@Override
			public JobStateInfo finished(final Job.JobState state, final AbstractPluginBackupObject bo, final long copied,
					final String[] savepointUuids, final String reason) {
				// Files are kept only for a successful run, under repository folder / mount folder
				// / backup object UUID / first savepoint UUID / disk-0/share.
				if (state == Job.JobState.SUCCEEDED) {
					keepFiles(share, files, new File(new File(new File(new File(UniversalRepositoryServiceEmulator.getRepositoryEmulatorFolder(),
							VirtualMountEmulatedSession.MOUNT_FOLDER), bo.getUuid()), savepointUuids[0]), "disk-0/share").toPath());
				}
				// The VMware finished-state type is reused for the NAS report.
				return new VmwareVmBackupFinishedJobStateInfoImpl(state, bo, copied, savepointUuids, reason);
			}
		}, request.getJobProgressListener(), request.getCustomStateListener(), request.getJobStopListener(), request.getJobEventListener(), request);
	}

	/**
	 * Whether the file (by its path in the share) is excluded: a pattern matches the path, a folder of it or its name.
	 */
	private static boolean isExcluded(final List<PathMatcher> exclusions, final Path file) {
		// Every leading part of the path is tested, both whole and by its last name. For
		// a/b/c.txt, the pattern b excludes it through the folder name and *.txt through the file
		// name.
		for (int i = 1; i <= file.getNameCount(); i++) {
			final Path part = file.subpath(0, i);
			if (exclusions.stream().anyMatch(m -> m.matches(part) || m.matches(part.getFileName()))) {
				return true;
			}
		}
		return false;
	}

	private static void keepFiles(final Path share, final List<Path> files, final Path target) {
		try {
			// Overlapping job paths, such as the whole share and one of its folders, collect a
			// file twice, and a second Files.copy without REPLACE_EXISTING would throw
			// FileAlreadyExistsException.
			for (Path file : files.stream().distinct().toList()) {
				Files.createDirectories(target.resolve(file.toString()).getParent());
				Files.copy(share.resolve(file), target.resolve(file.toString()));
			}
		} catch (IOException e) {
			// Rethrown unchecked, so the failure propagates out of finished.
			throw new UncheckedIOException(e);
		}
	}
}
