/*
 * Emulates a backup repository on the local file system. Each repository maps, through keyOf and
 * folderOf, to a folder whose metadata file holds the backup objects and savepoints as Gson JSON,
 * with a field naming each object's subtype. Most changing operations take the exclusive
 * in-process lock and load through getMetadata, which creates an empty repository on first touch.
 * They then change the loaded objects and save through updateRepo, which merges in what others
 * wrote since the load. Export, share paths and restore sessions build on the same folders.
 * FOLDERS, LOCKS and WRITES are static, so every instance of the class shares them.
 */
package com.company.product.emulation.plugin.universal.repository;

import com.company.product.emulation.flr.FlrEmulatedSession;
import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.emulation.flr.VirtualMountEmulatedSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.ExportSavepointRequest;
import com.company.product.api.plugin.features.repository.call.ExportSavepointResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.SavepointDestroyInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.repository.model.PluginNetworkFolder;
import com.company.product.api.plugin.features.repository.model.PluginNfsFolder;
import com.company.product.api.plugin.features.repository.model.SelfBackupPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.SelfBackupPluginSavepoint;
import com.company.product.api.plugin.features.repository.call.UploadSelfBackupResponse;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.nas.model.NasPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.proxmox.repository.model.ProxmoxPluginBackupObject;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.vcloud.repository.model.VcloudPluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.dto.ImmutableTriplet;
import com.company.product.dto.Triplet;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.serialization.RuntimeTypeAdapterFactory;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Emulated backup repository service. Each repository is a folder of this machine (under the folder of the
 * system property {@value #SYSTEM_PROPERTY_REPOSITORY_EMULATOR_FOLDER}, by default "repository-emulator" in
 * the temporary folder) named after the repository uuid, holding one metadata file with its backup objects
 * and savepoints. A repository whose folder holds {@value #DETACHED_FILE} counts as detached. Locks are held
 * in this process: shared locks may be held together, an exclusive lock excludes all others.
 */
public class UniversalRepositoryServiceEmulator implements RepositoryService {

	/**
	 * Read on every call of getRepositoryEmulatorFolder, but a repository's folder is cached in
	 * FOLDERS at first use, so changing the property later moves only repositories not seen yet.
	 */
	public static final String SYSTEM_PROPERTY_REPOSITORY_EMULATOR_FOLDER = "repository.emulator.folder";
	/**
	 * The rest of the folder name is the repository's key, e.g. uuid u1 gives the folder repo_u1.
	 */
	public static final String REPOSITORY_FOLDER_START_WITH = "repo_";
	public static final String METADATA_FILE = "repository.txt";
	/**
	 * Only the existence of this marker is checked; its content, the detach time, is never read
	 * back.
	 */
	public static final String DETACHED_FILE = "detached.txt";
	public static final String SYSTEM_PROPERTY_SHARE_EMULATOR_FOLDER = "share.emulator.folder";

	/**
	 * How long lock waits for another job to release the repository.
	 */
	static final long LOCK_TIMEOUT_SECONDS = 60;

	/**
	 * Writes a "hypervisor" field into each backup object's JSON naming its subtype and reads it
	 * back to build the matching subclass; a self-backup object is labelled with the NONE
	 * constant.
	 */
	private static final RuntimeTypeAdapterFactory<AbstractPluginBackupObject> PBO_FACTORY = RuntimeTypeAdapterFactory
			.of(AbstractPluginBackupObject.class, "hypervisor")
			.registerSubtype(VmwarePluginBackupObject.class, PluginConstants.HV_TYPE.VMWARE.toString())
			.registerSubtype(AwsPluginBackupObject.class, PluginConstants.HV_TYPE.AWS.toString())
			.registerSubtype(HypervPluginBackupObject.class, PluginConstants.HV_TYPE.HYPERV.toString())
			.registerSubtype(NutanixPluginBackupObject.class, PluginConstants.HV_TYPE.NUTANIX.toString())
			.registerSubtype(ProxmoxPluginBackupObject.class, PluginConstants.HV_TYPE.PROXMOX.toString())
			.registerSubtype(Office365PluginBackupObject.class, PluginConstants.HV_TYPE.OFFICE365.toString())
			.registerSubtype(PhysicalPluginBackupObject.class, PluginConstants.HV_TYPE.PHYSICAL.toString())
			.registerSubtype(NasPluginBackupObject.class, PluginConstants.HV_TYPE.NAS.toString())
			.registerSubtype(VcloudPluginBackupObject.class, PluginConstants.HV_TYPE.VCLOUD.toString())
			.registerSubtype(SelfBackupPluginBackupObject.class, PluginConstants.HV_TYPE.NONE.toString());

	/**
	 * Pretty printing keeps the metadata file readable by hand; the same instance also deep-copies
	 * objects in getBackupObject and parses the snapshots compared in updateRepo.
	 */
	private static final Gson GSON = SerializationUtils.createGsonSerializer().setPrettyPrinting()
			.registerTypeAdapterFactory(PBO_FACTORY).create();

	/**
	 * Folder of each repository seen so far, by uuid.
	 */
	private static final Map<String, File> FOLDERS = new ConcurrentHashMap<>();

	/**
	 * One fair read-write lock per repository key, made on first lock and never removed; in fair
	 * mode a waiting exclusive request makes later shared requests wait behind it.
	 */
	private static final Map<String, ReentrantReadWriteLock> LOCKS = new ConcurrentHashMap<>();

	/**
	 * Held while a metadata file is made or its update written.
	 */
	private static final Object WRITES = new Object();

	private final LogService ls;
	private final ProductMetadataService pms;
	private final LocalizationService locs;

	public UniversalRepositoryServiceEmulator(final LogService ls, final ProductMetadataService pms, final LocalizationService locs) {
		this.ls = ls;
		this.pms = pms;
		this.locs = locs;
	}

	/**
	 * Base folder of all emulated repositories. An empty or unset property falls back to the temporary
	 * folder.
	 */
	public static File getRepositoryEmulatorFolder() {
		final String property = System.getProperty(SYSTEM_PROPERTY_REPOSITORY_EMULATOR_FOLDER);
		// The property value is made absolute, so a relative value is resolved against the working
		// folder at the time of the call.
		return StringUtils.isEmpty(property)
				? new File(System.getProperty("java.io.tmpdir"), "repository-emulator")
				: new File(property).getAbsoluteFile();
	}

	/**
	 * Base folder of the emulated network shares (system property {@value #SYSTEM_PROPERTY_SHARE_EMULATOR_FOLDER},
	 * by default "share-emulator" in the temporary folder): the share \\host\share (CIFS) or host:/export
	 * (NFS) is the folder host/share or host/export below it.
	 */
	public static File getShareEmulatorFolder() {
		final String property = System.getProperty(SYSTEM_PROPERTY_SHARE_EMULATOR_FOLDER);
		return StringUtils.isEmpty(property)
				? new File(System.getProperty("java.io.tmpdir"), "share-emulator")
				: new File(property).getAbsoluteFile();
	}

	/**
	 * Reads the repository's metadata. The folder and an empty metadata file are created on first use, as a
	 * new repository is empty. The file part is null when the metadata cannot be read or written; the query
	 * response then carries the error.
	 */
	public Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> getMetadata(final PluginBackupRepository repository) {
		// folderOf also records the folder in FOLDERS, which isDetached(String) later relies on to
		// find a LOCAL repository's folder.
		final File folder = folderOf(repository);
		final File file = new File(folder, METADATA_FILE);
		try {
			// On first use read writes an empty metadata file, so the folder exists before query
			// asks its file system for total and free space.
			final BackupEmulatorMetadata metadata = read(repository, file);
			return new ImmutableTriplet<>(metadata, file, query(repository, folder, metadata));
		} catch (Throwable t) {
			// Any failure, a parse error or an empty file included, is reported as a corrupted
			// repository with null metadata and file; callers test the file part to detect this
			// case.
			log().error("Emulator: cannot read repository metadata " + file, t);
			final RepositoryQueryResponse response = new RepositoryQueryResponse();
			response.setSuccess(false).setError(RepositoryConstants.ERROR.REPO_CORRUPTED).setErrorMessage(t.getMessage());
			return new ImmutableTriplet<>(null, null, response);
		}
	}

	/**
	 * Locks the repository, shared or exclusive; waits up to {@value #LOCK_TIMEOUT_SECONDS} seconds.
	 *
	 * @return false when the lock was not obtained
	 */
	public boolean lock(final PluginBackupRepository repository, final boolean exclusive) {
		// The lock is found by keyOf, so a caller must pass a repository giving the same key
		// (uuid, then id, then name) to lock and to unlock.
		final ReentrantReadWriteLock rw = LOCKS.computeIfAbsent(keyOf(repository), k -> new ReentrantReadWriteLock(true));
		final Lock lock = exclusive ? rw.writeLock() : rw.readLock();
		try {
			// Waits at most the timeout. The lock is reentrant, so a thread already holding the
			// write lock gets either lock again at once and must unlock once per successful lock.
			return lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the interrupted wait cleared, so callers further up
			// still see it, and reports the lock as not taken.
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Releases a lock taken by lock with the same flag in this thread; does nothing when there is none.
	 */
	public void unlock(final PluginBackupRepository repository, final boolean exclusive) {
		final ReentrantReadWriteLock rw = LOCKS.get(keyOf(repository));
		if (rw == null) {
			return;
		}
		if (exclusive) {
			// Checking ownership first makes unlock harmless after a failed lock, since unlocking
			// a write lock this thread does not hold throws IllegalMonitorStateException.
			if (rw.isWriteLockedByCurrentThread()) {
				rw.writeLock().unlock();
			}
		} else if (rw.getReadHoldCount() > 0) {
			// getReadHoldCount counts only this thread's shared holds, so another thread's shared
			// lock is never released here.
			rw.readLock().unlock();
		}
	}

	/**
	 * Whether the repository folder is marked detached. A repository not seen yet is looked for under the
	 * base folder.
	 */
	public boolean isDetached(final String repositoryUuid) {
		if (repositoryUuid == null) {
			return false;
		}
		// The default folder is built even when the uuid is cached; a LOCAL repository not yet
		// passed to folderOf is thus looked for under the base folder and reads as attached.
		final File folder = FOLDERS.getOrDefault(repositoryUuid,
				new File(getRepositoryEmulatorFolder(), REPOSITORY_FOLDER_START_WITH + repositoryUuid));
		return new File(folder, DETACHED_FILE).exists();
	}

	/**
	 * Whether the repository is marked detached, looked for in the folder it is kept in.
	 */
	public boolean isDetached(final PluginBackupRepository repository) {
		// Called for its side effect of storing the repository's folder in FOLDERS under its key,
		// so the lookup below finds a LOCAL repository's own folder; a null uuid always reads as
		// attached.
		folderOf(repository);
		return isDetached(repository.getUuid());
	}

	/**
	 * Writes the metadata back to the repository's file. Copies landing in the repository at once (each holds a shared
	 * lock only) read and write it side by side, so what others wrote since this metadata was read is kept: the
	 * backup objects and savepoints they added or removed.
	 */
	public RepositoryResponse updateRepo(final PluginBackupRepository repository, final BackupEmulatorMetadata metadata) {
		// The file is resolved again from the repository, as the metadata object carries no file;
		// only its read field remembers what the file held.
		final File file = new File(folderOf(repository), METADATA_FILE);
		try {
			// Reading the current file, merging and writing all happen under WRITES, so two
			// writers cannot both merge against the same content and drop one another's changes.
			synchronized (WRITES) {
				final String current = file.exists() ? FileUtils.readFileToString(file, StandardCharsets.UTF_8) : null;
				// Merges only when this metadata came from the file (read set), the file still
				// exists and it changed since. Example: two copies both read V; the first writes
				// V+A; the second, holding V+B, finds V+A differing from V, carries A into its
				// data and writes V+A+B.
				if (metadata.read != null && current != null && !current.equals(metadata.read)) {
					keepOthersChanges(metadata, GSON.fromJson(metadata.read, BackupEmulatorMetadata.class),
							GSON.fromJson(current, BackupEmulatorMetadata.class));
				}
				// write sets metadata.read to what it wrote, so a second updateRepo with the same
				// object merges only changes made after this one.
				write(file, metadata);
			}
			return RepositoryResponse.ok();
		} catch (Throwable t) {
			log().error("Emulator: cannot write repository metadata " + file, t);
			// The retry flag is set on every write failure, whatever its cause.
			return RepositoryResponse.failed(RepositoryConstants.ERROR.OTHER, true, t.getMessage());
		}
	}

	@Override
	public RepositoryQueryResponse create(final PluginBackupRepository repository) {
		final File file = new File(folderOf(repository), METADATA_FILE);
		// Only the metadata file counts, so a folder holding just the detached marker is not an
		// existing repository.
		if (file.exists()) {
			return failedQuery(RepositoryConstants.ERROR.REPO_EXIST, "repository already exists");
		}
		// query reaches read, which writes the empty metadata file, so the repository exists from
		// this call on.
		return query(repository);
	}

	@Override
	public RepositoryQueryResponse open(final PluginBackupRepository repository) {
		if (!new File(folderOf(repository), METADATA_FILE).exists()) {
			// Unlike query, open never creates; a missing metadata file is an error.
			return failedQuery(RepositoryConstants.ERROR.REPO_NOT_EXIST, "no repository at " + folderOf(repository));
		}
		return query(repository);
	}

	@Override
	public RepositoryQueryResponse attach(final PluginBackupRepository repository) {
		final File folder = folderOf(repository);
		if (!new File(folder, METADATA_FILE).exists()) {
			return failedQuery(RepositoryConstants.ERROR.REPO_NOT_EXIST, "no repository at " + folder);
		}
		// Removing the marker is all attaching does; a missing marker is fine because
		// deleteQuietly ignores it.
		FileUtils.deleteQuietly(new File(folder, DETACHED_FILE));
		return query(repository);
	}

	/**
	 * The repository's state with its backups; a repository not created yet is created empty.
	 */
	@Override
	public RepositoryQueryResponse query(final PluginBackupRepository repository) {
		final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> info = getMetadata(repository);
		final RepositoryQueryResponse response = info.getThree();
		// Backup objects are set only when the load worked; on a load error the response keeps the
		// error fields set by getMetadata.
		if (info.getTwo() != null) {
			response.setBackupObjects(info.getOne().getBackupObjects());
		}
		return response;
	}

	@Override
	public RepositoryResponse detach(final PluginBackupRepository repository) {
		final File folder = folderOf(repository);
		try {
			// The folder is made first so a repository can be detached even before anything was
			// written to it.
			FileUtils.forceMkdir(folder);
			FileUtils.writeStringToFile(new File(folder, DETACHED_FILE), DatetimeUtils.getCurrentDatetime().toString(),
					StandardCharsets.UTF_8);
			return RepositoryResponse.ok();
		} catch (IOException e) {
			return RepositoryResponse.failed(RepositoryConstants.ERROR.PATH_INSUFFICIENT_PERMISSION, true, e.getMessage());
		}
	}

	@Override
	public RepositoryResponse destroy(final PluginBackupRepository repository) {
		// Waiting for the exclusive lock means no shared holder, such as an export, is still
		// reading the folder when it is deleted.
		if (!lock(repository, true)) {
			return RepositoryResponse.failed(RepositoryConstants.ERROR.REPO_IN_USE, true, "repository is locked");
		}
		try {
			final File folder = folderOf(repository);
			FileUtils.deleteDirectory(folder);
			// Forgetting the folder lets a later call with the same key compute it anew; the lock
			// in LOCKS stays and is reused.
			FOLDERS.remove(keyOf(repository));
			log().info("Emulator: destroyed repository " + folder);
			return RepositoryResponse.ok();
		} catch (IOException e) {
			return RepositoryResponse.failed(RepositoryConstants.ERROR.OTHER, true, e.getMessage());
		} finally {
			unlock(repository, true);
		}
	}

	/**
	 * Self-healing drops savepoints without an identity, space reclaim drops backup objects without
	 * savepoints, verification marks every savepoint verified. Progress goes from 0 to 10000.
	 */
	@Override
	public RepositoryResponse startMaintenance(final PluginBackupRepository repository, final boolean selfHealing,
			final boolean spaceReclaim, final boolean verification, final boolean resume,
			final ProgressListener progressListener, final StopCheckCallback stopCheckCallback) {
		// the director detaches a repository before its maintenance, so a detached one is maintained
		if (!lock(repository, true)) {
			return RepositoryResponse.failed(RepositoryConstants.ERROR.MAINTENANCE_IN_PROGRESS, true, "repository is locked");
		}
		try {
			final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> info = getMetadata(repository);
			if (info.getTwo() == null) {
				return info.getThree();
			}
			final BackupEmulatorMetadata metadata = info.getOne();
			// At least 1 avoids dividing by zero; with no objects the loop never runs and nothing
			// is reported. With 4 objects the reports are 2500, 5000, 7500 and 10000.
			final int total = Math.max(1, metadata.getBackupObjects().size());
			int done = 0;
			final Iterator<AbstractPluginBackupObject> objects = metadata.getBackupObjects().iterator();
			while (objects.hasNext()) {
				// A stop still writes what was done so far, so objects already healed, verified or
				// reclaimed keep their changes.
				if (stopCheckCallback != null && stopCheckCallback.isStopped()) {
					updateRepo(repository, metadata);
					return RepositoryResponse.failed(RepositoryConstants.ERROR.CALL_STOPPED, true, "stopped");
				}
				final AbstractPluginBackupObject bo = objects.next();
				if (selfHealing) {
					// Healing runs before reclaim, so an object whose savepoints all lack a uuid
					// loses them and is dropped in the same pass.
					bo.getSavepoints().removeIf(sp -> StringUtils.isEmpty(sp.getUuid()));
				}
				if (verification) {
					bo.getSavepoints().forEach(sp -> sp.setState(RepositoryConstants.SAVEPOINT_STATE.VERIFIED));
				}
				if (spaceReclaim && bo.getSavepoints().isEmpty()) {
					// Removing through the iterator keeps the loop valid; removing from the list
					// directly while iterating would make the next call to next fail.
					objects.remove();
				}
				done++;
				if (progressListener != null) {
					progressListener.report(done * 10000 / total);
				}
			}
			// The write's result is the maintenance result, so a failed write turns a finished
			// pass into a failure.
			return updateRepo(repository, metadata);
		} finally {
			unlock(repository, true);
		}
	}

	@Override
	public RepositoryResponse updateSavepointMetadata(final PluginBackupRepository repository, final String backupObjectUuid,
			final String savepointUuid, final AbstractPluginBackupObject.SOURCE_TYPE sourceType, final byte[] metadata) {
		if (!lock(repository, true)) {
			return RepositoryResponse.failed(RepositoryConstants.ERROR.REPO_IN_USE, true, "repository is locked");
		}
		try {
			final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> info = getMetadata(repository);
			if (info.getTwo() == null) {
				return info.getThree();
			}
			// getMap builds a new map, but its values are the loaded objects themselves, so the
			// change below lands in the metadata that is written.
			final AbstractPluginBackupObject bo = info.getOne().getMap().get(backupObjectUuid);
			if (bo == null) {
				return RepositoryResponse.failed(RepositoryConstants.ERROR.BACKUP_OBJECT_CORRUPTED, false,
						"no backup object " + backupObjectUuid);
			}
			for (AbstractPluginSavepoint sp : bo.getSavepoints()) {
				// Only the first savepoint with this uuid is changed; finally releases the lock
				// after the write returns.
				if (savepointUuid.equals(sp.getUuid())) {
					sp.setSourceItemMetadata(metadata);
					return updateRepo(repository, info.getOne());
				}
			}
			return RepositoryResponse.failed(RepositoryConstants.ERROR.BACKUP_OBJECT_CORRUPTED, false,
					"no savepoint " + savepointUuid);
		} finally {
			unlock(repository, true);
		}
	}

	/**
	 * Copies the bundle into the folder "self-backup" of the repository and records it as a full savepoint of
	 * the self-backup object, which is made on the first upload.
	 */
	@Override
	public UploadSelfBackupResponse uploadSelfBackup(final PluginBackupRepository repository, final String backupUuid,
			final String filePath, final byte[] metadata, final ProgressListener progressListener,
			final StopCheckCallback stopCheckCallback) {
		final UploadSelfBackupResponse response = new UploadSelfBackupResponse();
		// The quick checks run before the lock, so a detached repository or a missing bundle fails
		// at once instead of after waiting up to the lock timeout.
		if (isDetached(repository)) {
			response.setSuccess(false).setError(RepositoryConstants.ERROR.REPO_NOT_EXIST).setErrorMessage("repository is detached");
			return response;
		}
		final File bundle = new File(filePath);
		if (!bundle.isFile()) {
			response.setSuccess(false).setError(RepositoryConstants.ERROR.PATH_NOT_EXIST).setErrorMessage("no file " + filePath);
			return response;
		}
		if (!lock(repository, true)) {
			response.setSuccess(false).setError(RepositoryConstants.ERROR.REPO_IN_USE).setRetry(true);
			return response;
		}
		try {
			final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> info = getMetadata(repository);
			if (info.getTwo() == null) {
				response.setSuccess(false).setError(info.getThree().getError()).setErrorMessage(info.getThree().getErrorMessage());
				return response;
			}
			if (stopCheckCallback != null && stopCheckCallback.isStopped()) {
				response.setSuccess(false).setError(RepositoryConstants.ERROR.CALL_STOPPED).setRetry(true);
				return response;
			}
			final String spUuid = java.util.UUID.randomUUID().toString();
			// The stored name joins the backup uuid and the new savepoint uuid, e.g. b1_s1.bundle,
			// so bundles do not overwrite one another; exportSavepoint finds the file again by
			// this name.
			final File stored = new File(new File(folderOf(repository), "self-backup"), backupUuid + "_" + spUuid + ".bundle");
			FileUtils.copyFile(bundle, stored);
			if (progressListener != null) {
				// 9000 marks the copy as done; 10000 follows only once the metadata is written.
				progressListener.report(9000);
			}
			AbstractPluginBackupObject bo = info.getOne().getMap().get(backupUuid);
			// A missing object, or one of another subtype under the same uuid, is replaced by a
			// new self-backup object; addOrUpdateObject swaps it in, so that object starts with no
			// savepoints.
			if (!(bo instanceof SelfBackupPluginBackupObject)) {
				bo = new SelfBackupPluginBackupObject().setUuid(backupUuid)
						.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.SELF_BACKUP);
				info.getOne().addOrUpdateObject(bo);
			}
			final SelfBackupPluginSavepoint sp = new SelfBackupPluginSavepoint().setBundleFile(stored.getName());
			sp.setUuid(spUuid).setName(bundle.getName()).setCreated(DatetimeUtils.getCurrentDatetime())
					.setType(RepositoryConstants.SAVEPOINT_TYPE.FULL).setConsumedSize(stored.length()).setSourceItemMetadata(metadata);
			((SelfBackupPluginBackupObject) bo).getSavepoints().add(sp);
			bo.setLastUpdated(sp.getCreated());
			final RepositoryResponse written = updateRepo(repository, info.getOne());
			// A failed write is passed on with its error; success and the savepoint uuid are set
			// only once the metadata is on disk.
			if (!written.isSuccess()) {
				response.setSuccess(false).setError(written.getError()).setErrorMessage(written.getErrorMessage());
				return response;
			}
			if (progressListener != null) {
				progressListener.report(10000);
			}
			response.setSavepointUuid(spUuid).setSuccess(true);
			return response;
		} catch (IOException e) {
			response.setSuccess(false).setError(RepositoryConstants.ERROR.OTHER).setErrorMessage(e.getMessage()).setRetry(true);
			return response;
		} finally {
			unlock(repository, true);
		}
	}

	@Override
	public RepositoryResponse destroyBackupSavepoints(final DestroyBackupSavepointsRequest request,
			final AbstractPluginBackupObject.SOURCE_TYPE sourceType) {
		final PluginBackupRepository repository = request.getRepository();
		if (isDetached(repository)) {
			return RepositoryResponse.failed(RepositoryConstants.ERROR.REPO_NOT_EXIST, false, "repository is detached");
		}
		if (!lock(repository, true)) {
			return RepositoryResponse.failed(RepositoryConstants.ERROR.REPO_IN_USE, true, "repository is locked");
		}
		try {
			final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> info = getMetadata(repository);
			if (info.getTwo() == null) {
				return info.getThree();
			}
			final AbstractPluginBackupObject bo = info.getOne().getMap().get(request.getBackupObjectUuid());
			if (bo == null) {
				// Nothing left to destroy.
				return RepositoryResponse.ok();
			}
			// A set counts each uuid once, so duplicates in the request do not raise the total.
			final Set<String> toDestroy = new HashSet<>();
			for (SavepointDestroyInfo destroyInfo : request.getSavepoints()) {
				toDestroy.add(destroyInfo.getUuid());
			}
			// Progress is measured against the requested count, so it reaches 10000 only when
			// every requested savepoint exists: 4 requested with 3 present report 2500, 5000 and
			// 7500.
			final int total = Math.max(1, toDestroy.size());
			int done = 0;
			final Iterator<? extends AbstractPluginSavepoint> it = bo.getSavepoints().iterator();
			while (it.hasNext()) {
				final AbstractPluginSavepoint sp = it.next();
				if (!toDestroy.contains(sp.getUuid())) {
					continue;
				}
				// The stop check runs only before a removal, and the removals done so far are
				// written before returning.
				if (request.getStopCheckCallback() != null && request.getStopCheckCallback().isStopped()) {
					updateRepo(repository, info.getOne());
					return RepositoryResponse.failed(RepositoryConstants.ERROR.CALL_STOPPED, true, "stopped");
				}
				it.remove();
				done++;
				log().info("Emulator: destroyed savepoint " + sp.getUuid() + " of backup object " + bo.getUuid());
				if (request.getProgressListener() != null) {
					request.getProgressListener().report(done * 10000 / total);
				}
			}
			// Set even when none of the requested savepoints was found, so the object always
			// counts as updated.
			bo.setLastUpdated(DatetimeUtils.getCurrentDatetime());
			return updateRepo(repository, info.getOne());
		} finally {
			unlock(repository, true);
		}
	}

	@Override
	public RepositoryResponse destroyBackup(final PluginBackupRepository repository, final String backupObjectUuid,
			final AbstractPluginBackupObject.SOURCE_TYPE sourceType) {
		if (isDetached(repository)) {
			return RepositoryResponse.failed(RepositoryConstants.ERROR.REPO_NOT_EXIST, false, "repository is detached");
		}
		if (!lock(repository, true)) {
			return RepositoryResponse.failed(RepositoryConstants.ERROR.REPO_IN_USE, true, "repository is locked");
		}
		try {
			final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> info = getMetadata(repository);
			if (info.getTwo() == null) {
				return info.getThree();
			}
			// An unknown uuid is not an error; the unchanged metadata is still written back and
			// the call succeeds.
			if (info.getOne().removeObject(backupObjectUuid) != null) {
				log().info("Emulator: destroyed backup object " + backupObjectUuid);
			}
			return updateRepo(repository, info.getOne());
		} finally {
			unlock(repository, true);
		}
	}

	@Override
	public GetBackupObjectResponse getBackupObject(final PluginBackupRepository repository, final String backupObjectUuid,
			final boolean withSavepoints) {
		final GetBackupObjectResponse response = new GetBackupObjectResponse();
		// Reads without any lock; write replaces the file in one move, so a concurrent write shows
		// either the old or the new content.
		if (isDetached(repository)) {
			response.setSuccess(false).setError(RepositoryConstants.ERROR.REPO_NOT_EXIST);
			return response;
		}
		final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> info = getMetadata(repository);
		if (info.getTwo() == null) {
			response.setSuccess(false).setError(info.getThree().getError()).setErrorMessage(info.getThree().getErrorMessage());
			return response;
		}
		final AbstractPluginBackupObject bo = info.getOne().getMap().get(backupObjectUuid);
		AbstractPluginBackupObject copy = null;
		// Serialising through the base type makes the adapter write the subtype field, so the copy
		// comes back as the same subclass with its savepoints.
		if (bo != null) {
			// A copy, so that the caller cannot change the stored metadata.
			copy = GSON.fromJson(GSON.toJson(bo, AbstractPluginBackupObject.class), AbstractPluginBackupObject.class);
			if (!withSavepoints) {
				copy.getSavepoints().clear();
			}
		}
		response.setBackupObject(copy);
		// A missing object is still a success, with a null backup object.
		response.setSuccess(true);
		return response;
	}

	/**
	 * Writes the savepoint into a sub-folder of the target named after the backup object and the savepoint's
	 * time: a descriptor of the savepoint as the repository holds it ("savepoint.json"), one image file per
	 * chosen disk in the requested format, and for a self-backup savepoint the stored bundle itself. The
	 * emulated repository keeps no disk blocks, so a disk image holds the descriptor of the disk (format,
	 * identifier, name, capacity). The repository is locked shared while the files are written.
	 */
	@Override
	public ExportSavepointResponse exportSavepoint(final ExportSavepointRequest request) {
		final ExportSavepointResponse response = new ExportSavepointResponse();
		final PluginBackupRepository repository = request.getRepository();
		// The check order sets the reported error: repository, then target path, then share
		// containment and reachability, then the lock; path errors return without waiting for the
		// lock.
		if (repository == null || isDetached(repository)) {
			response.setSuccess(false).setError(RepositoryConstants.ERROR.REPO_NOT_EXIST).setErrorMessage("repository is detached");
			return response;
		}
		final File target;
		try {
			// Throws for a blank or relative local path and, through shareRoot, for a share
			// address with no host or with . or .. parts.
			target = exportTargetFolder(request.getTargetShare(), request.getTargetPath());
		} catch (IllegalArgumentException e) {
			response.setSuccess(false).setError(RepositoryConstants.ERROR.PATH_NOT_EXIST).setErrorMessage(e.getMessage());
			return response;
		}
		// exportTargetFolder normalises the path, so .. parts that climb out of the share end
		// outside its root. Example: share \\nas\backups with path ../other gives
		// share-emulator/nas/other, which does not start with share-emulator/nas/backups and is
		// refused.
		if (request.getTargetShare() != null && !target.toPath().startsWith(shareRoot(request.getTargetShare()).toPath())) {
			response.setSuccess(false).setError(RepositoryConstants.ERROR.PATH_NOT_EXIST)
					.setErrorMessage("No such file or directory: " + request.getTargetPath());
			return response;
		}
		// A share counts as reachable only when its folder exists under the share base folder; the
		// message imitates a failed mount.
		if (request.getTargetShare() != null && !shareRoot(request.getTargetShare()).isDirectory()) {
			response.setSuccess(false).setError(RepositoryConstants.ERROR.SHARE_UNREACHABLE)
					.setErrorMessage("mount error(112): Host is down: " + request.getTargetShare().getAddress());
			return response;
		}
		// A shared lock lets several exports read at once while destroy, maintenance and the other
		// exclusive operations wait.
		if (!lock(repository, false)) {
			response.setSuccess(false).setError(RepositoryConstants.ERROR.REPO_IN_USE).setRetry(true).setErrorMessage("repository is locked");
			return response;
		}
		// Holds only the export folder once it is made; deleting that folder removes everything
		// below it, since deleteQuietly deletes folders with their content.
		final List<File> written = new ArrayList<>();
		try {
			final Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> info = getMetadata(repository);
			if (info.getTwo() == null) {
				response.setSuccess(false).setError(info.getThree().getError()).setErrorMessage(info.getThree().getErrorMessage());
				return response;
			}
			final AbstractPluginBackupObject bo = info.getOne().getMap().get(request.getBackupObjectUuid());
			AbstractPluginSavepoint sp = null;
			if (bo != null) {
				for (AbstractPluginSavepoint candidate : bo.getSavepoints()) {
					// The loop does not stop at a match, so when uuids repeat the last matching
					// savepoint wins.
					if (candidate.getUuid() != null && candidate.getUuid().equals(request.getSavepointUuid())) {
						sp = candidate;
					}
				}
			}
			if (sp == null) {
				response.setSuccess(false).setError(RepositoryConstants.ERROR.BACKUP_OBJECT_CORRUPTED)
						.setErrorMessage("no savepoint " + request.getSavepointUuid() + " of backup object " + request.getBackupObjectUuid());
				return response;
			}
			// Whenever the request's encryption info says a password is needed, the export fails
			// with the password error.
			if (request.getEncryptionInfo() != null && request.getEncryptionInfo().isNeedPassword()) {
				response.setSuccess(false).setError(RepositoryConstants.ERROR.INCORRECT_ENCRYPTION_PASSWORD)
						.setErrorMessage("the savepoint is encrypted and no password was given");
				return response;
			}
			final List<PboDisk> disks = new ArrayList<>();
			final Set<String> missing = new HashSet<>();
			// Every requested identifier starts as missing and is crossed off when a disk matches;
			// a null or empty list selects all disks. Example: asking for d1 and d9 from a
			// savepoint with d1 and d2 selects d1, leaves d9 missing, and the export fails.
			if (request.getDiskIdentifiers() != null) {
				missing.addAll(request.getDiskIdentifiers());
			}
			if (sp.getVirtualDisks() != null) {
				for (PboDisk disk : sp.getVirtualDisks()) {
					if (request.getDiskIdentifiers() == null || request.getDiskIdentifiers().isEmpty()
							|| request.getDiskIdentifiers().contains(disk.getIdentifier())) {
						disks.add(disk);
						missing.remove(disk.getIdentifier());
					}
				}
			}
			if (!missing.isEmpty()) {
				response.setSuccess(false).setError(RepositoryConstants.ERROR.BACKUP_OBJECT_CORRUPTED)
						.setErrorMessage("the savepoint has no disks " + missing);
				return response;
			}
			final RepositoryConstants.EXPORT_FORMAT format = request.getFormat() == null
					? RepositoryConstants.EXPORT_FORMAT.RAW : request.getFormat();
			// Falls back to the savepoint uuid when there is no creation time, so the folder name
			// always has a second part.
			final String time = sp.getCreated() == null ? sp.getUuid()
					: sp.getCreated().toString("yyyyMMdd-HHmmss");
			// Both parts go through safeName, so a name like web/01 becomes web_01 and cannot add
			// folder levels.
			final File folder = new File(target, safeName(bo.getName() != null ? bo.getName() : bo.getUuid()) + "_" + safeName(time));
			// Nothing is ever written into an existing folder, so a second export of the same
			// savepoint to the same target fails instead of mixing files.
			if (folder.exists()) {
				response.setSuccess(false).setError(RepositoryConstants.ERROR.OTHER)
						.setErrorMessage("File exists: " + folder);
				return response;
			}
			try {
				FileUtils.forceMkdir(folder);
			} catch (IOException e) {
				// Any failure to make the folder is reported as a permission problem.
				response.setSuccess(false).setError(RepositoryConstants.ERROR.PATH_INSUFFICIENT_PERMISSION)
						.setErrorMessage("Permission denied: " + folder);
				return response;
			}
			// Recorded right after creation, so any later failure or stop removes the folder.
			written.add(folder);
			final File bundle = sp instanceof SelfBackupPluginSavepoint selfBackup && selfBackup.getBundleFile() != null
					? new File(new File(folderOf(repository), "self-backup"), selfBackup.getBundleFile()) : null;
			// One step for the descriptor, one per disk and one for a bundle; two disks with a
			// bundle give 4 steps, reported as 2500, 5000, 7500 and 10000.
			final int total = disks.size() + (bundle != null ? 2 : 1);
			int done = 0;
			long size = 0;

			final File descriptor = new File(folder, "savepoint.json");
			// The descriptor is written before any stop check, so a stop is noticed at the
			// earliest before the bundle or the first disk.
			FileUtils.writeStringToFile(descriptor, GSON.toJson(sp), StandardCharsets.UTF_8);
			size += descriptor.length();
			response.getExportedFiles().add(descriptor.getAbsolutePath());
			report(request, ++done, total);

			if (bundle != null) {
				if (isStopped(request)) {
					return stopped(response, written);
				}
				// The savepoint names a bundle that is absent from the self-backup folder; the
				// partial export is removed.
				if (!bundle.isFile()) {
					response.setSuccess(false).setError(RepositoryConstants.ERROR.BACKUP_OBJECT_CORRUPTED)
							.setErrorMessage("No such file or directory: " + bundle);
					deleteQuietly(written);
					return response;
				}
				final File copy = new File(folder, bundle.getName());
				FileUtils.copyFile(bundle, copy);
				size += copy.length();
				response.getExportedFiles().add(copy.getAbsolutePath());
				report(request, ++done, total);
			}
			for (PboDisk disk : disks) {
				if (isStopped(request)) {
					return stopped(response, written);
				}
				// indexOf gives the disk's position in the selected list, used only when a disk
				// has neither name nor identifier.
				final File image = new File(folder, diskFileName(disk, format, disks.indexOf(disk)));
				// The image holds key=value lines describing the disk, not disk data, and its few
				// bytes count into the exported size like the other files.
				FileUtils.writeStringToFile(image, "EMULATED DISK IMAGE\nformat=" + format + "\nidentifier=" + disk.getIdentifier()
						+ "\nname=" + disk.getName() + "\ncapacityKb=" + disk.getCapacityKb() + "\nsavepoint=" + sp.getUuid()
						+ "\nbackupObject=" + bo.getUuid() + "\n", StandardCharsets.UTF_8);
				size += image.length();
				response.getExportedFiles().add(image.getAbsolutePath());
				report(request, ++done, total);
			}
			log().info("Emulator: exported savepoint " + sp.getUuid() + " of backup object " + bo.getUuid() + " to " + folder);
			response.setExportedSize(size);
			response.setSuccess(true);
			return response;
		} catch (IOException e) {
			deleteQuietly(written);
			final String message = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
			// The error is picked from the message text: "no space left" gives NO_FREE_SPACE,
			// "permission denied" or an AccessDeniedException gives PATH_INSUFFICIENT_PERMISSION,
			// and anything else gives OTHER. String.valueOf turns a null message into the text
			// null, so the checks still run.
			final RepositoryConstants.ERROR error = message.contains("no space left") ? RepositoryConstants.ERROR.NO_FREE_SPACE
					: message.contains("permission denied") || e instanceof java.nio.file.AccessDeniedException
							? RepositoryConstants.ERROR.PATH_INSUFFICIENT_PERMISSION : RepositoryConstants.ERROR.OTHER;
			response.setSuccess(false).setError(error).setErrorMessage(e.toString());
			return response;
		} finally {
			// Releases the shared lock on every path once it was taken, including the early
			// returns inside the try.
			unlock(repository, false);
		}
	}

	/**
	 * The folder an export writes to: the absolute path on this machine (the transporter), or the emulated
	 * share's folder with the path below it.
	 */
	static File exportTargetFolder(final PluginNetworkFolder share, final String path) {
		if (share == null) {
			// A local target must be absolute, so it does not depend on the process's working
			// folder.
			if (StringUtils.isBlank(path) || !new File(path).isAbsolute()) {
				throw new IllegalArgumentException("No such file or directory: the target folder must be an absolute path: " + path);
			}
			return new File(path).getAbsoluteFile();
		}
		File folder = shareRoot(share);
		if (StringUtils.isNotBlank(path)) {
			// Backslashes become slashes and empty parts are skipped, so \sub\dir, /sub/dir and
			// sub//dir all give the same folder.
			for (String part : path.replace('\\', '/').split("/")) {
				if (!part.isEmpty()) {
					folder = new File(folder, part);
				}
			}
		}
		// Normalising folds . and .. parts, which the containment check in exportSavepoint relies
		// on.
		return folder.toPath().normalize().toFile();
	}

	/**
	 * File-level sessions read the same emulated disk folders (see {@link FlrEmulatedSession}).
	 */
	@Override
	public FlrSession createFlrSession(final CreateRestoreFromBackupSessionRequest request) throws GenericException {
		return newFlrSession(request);
	}

	@Override
	public NasFlrSession createNasFlrSession(final CreateRestoreFromBackupSessionRequest request) throws GenericException {
		return newFlrSession(request);
	}

	@Override
	public FileLevelFlrSession createFileLevelFlrSession(final CreateRestoreFromBackupSessionRequest request) throws GenericException {
		return newFlrSession(request);
	}

	/**
	 * All three session creators return this one object, so it must serve as FlrSession,
	 * NasFlrSession and FileLevelFlrSession alike; both uuids must be set before a session is
	 * made.
	 */
	private static FlrEmulatedSession newFlrSession(final CreateRestoreFromBackupSessionRequest request) throws GenericException {
		if (request.getBackupObjectUuid() == null || request.getSavepointUuid() == null) {
			throw new GenericException("No backup or recovery point to open");
		}
		return new FlrEmulatedSession(request);
	}

	/**
	 * The disks of the recovery point are emulated as folders of this machine (see
	 * {@link VirtualMountEmulatedSession}).
	 */
	@Override
	public VirtualMountSession createVirtualMountSession(final CreateRestoreFromBackupSessionRequest request,
			final TransporterHostInfo mountHost) throws GenericException {
		// Same precondition as the file-level sessions: both uuids must be set, and the mount host
		// is passed on to the session.
		if (request.getBackupObjectUuid() == null || request.getSavepointUuid() == null) {
			throw new GenericException("No backup or recovery point to mount");
		}
		return new VirtualMountEmulatedSession(request, mountHost);
	}

	/**
	 * The folder of this machine that stands in for the share: its host, then its share name or export path.
	 */
	public static File shareRoot(final PluginNetworkFolder share) {
		// trimToEmpty turns a null address into an empty one, which ends in the missing-host error
		// below.
		final String address = StringUtils.trimToEmpty(share.getAddress());
		final String host;
		final String rest;
		// NFS is chosen by type, or by an address containing :/ that does not start with a slash
		// or backslash. Example: nas1:/exports/data gives host nas1 and rest /exports/data.
		if (share instanceof PluginNfsFolder || (address.contains(":/") && !address.startsWith("/") && !address.startsWith("\\"))) {
			final int colon = address.indexOf(':');
			host = colon < 0 ? "" : address.substring(0, colon);
			rest = colon < 0 ? address : address.substring(colon + 1);
		} else {
			// For CIFS, backslashes become slashes and leading slashes are stripped. Example:
			// \\NAS\backups\daily gives host NAS and rest backups/daily, so the folder is
			// share-emulator/nas/backups/daily.
			final String plain = StringUtils.stripStart(address.replace('\\', '/'), "/");
			final int slash = plain.indexOf('/');
			host = slash < 0 ? plain : plain.substring(0, slash);
			rest = slash < 0 ? "" : plain.substring(slash + 1);
		}
		// Refused when no host is left, as for an NFS folder whose address has no colon or for an
		// address like :/data.
		if (StringUtils.isBlank(host)) {
			throw new IllegalArgumentException("No such file or directory: not a share address: " + address);
		}
		// The host is lower-cased so NAS and nas reach the same folder, and safeName keeps it to
		// one folder level.
		File folder = new File(getShareEmulatorFolder(), safeName(host.toLowerCase(Locale.ROOT)));
		for (String part : rest.replace('\\', '/').split("/")) {
			if (!part.isEmpty()) {
				// Path parts do not go through safeName, so . and .. are refused here to keep the
				// result inside the host folder.
				if ("..".equals(part) || ".".equals(part)) {
					throw new IllegalArgumentException("No such file or directory: " + address);
				}
				folder = new File(folder, part);
			}
		}
		return folder;
	}

	private static String diskFileName(final PboDisk disk, final RepositoryConstants.EXPORT_FORMAT format, final int index) {
		// The name falls back to the identifier, then to disk plus the index, e.g. disk0 for the
		// first selected disk.
		final String base = StringUtils.isNotBlank(disk.getName()) ? disk.getName()
				: StringUtils.isNotBlank(disk.getIdentifier()) ? disk.getIdentifier() : "disk" + index;
		// RAW gives .img; any other format uses its constant name in lower case.
		final String extension = format == RepositoryConstants.EXPORT_FORMAT.RAW ? "img" : format.name().toLowerCase(Locale.ROOT);
		return safeName(base) + "." + extension;
	}

	private static String safeName(final String name) {
		// Every character except letters, digits, dot, underscore, space and hyphen becomes _,
		// e.g. a/b:c gives a_b_c; a null name becomes the text null.
		final String safe = String.valueOf(name).replaceAll("[^A-Za-z0-9._ -]", "_").trim();
		// Empty, . and .. would name the current or parent folder, so they become _.
		return safe.isEmpty() || ".".equals(safe) || "..".equals(safe) ? "_" : safe;
	}

	private static boolean isStopped(final ExportSavepointRequest request) {
		return request.getStopCheckCallback() != null && request.getStopCheckCallback().isStopped();
	}

	private static void report(final ExportSavepointRequest request, final int done, final int total) {
		if (request.getProgressListener() != null) {
			// Integer division: step 1 of 3 reports 3333 and step 3 of 3 reports 10000.
			request.getProgressListener().report(done * 10000 / total);
		}
	}

	private static ExportSavepointResponse stopped(final ExportSavepointResponse response, final List<File> written) {
		deleteQuietly(written);
		// Clearing the list matches the deleted files, so a stopped export reports no files.
		response.getExportedFiles().clear();
		response.setSuccess(false).setError(RepositoryConstants.ERROR.CALL_STOPPED).setRetry(true).setErrorMessage("stopped");
		return response;
	}

	private static void deleteQuietly(final List<File> written) {
		for (File file : written) {
			FileUtils.deleteQuietly(file);
		}
	}

	private static RepositoryQueryResponse failedQuery(final RepositoryConstants.ERROR error, final String message) {
		final RepositoryQueryResponse response = new RepositoryQueryResponse();
		response.setSuccess(false).setError(error).setErrorMessage(message);
		return response;
	}

	private RepositoryQueryResponse query(final PluginBackupRepository repository, final File folder,
			final BackupEmulatorMetadata metadata) {
		// Consumed size sums each object's own size and its savepoints' sizes, skipping nulls.
		// Example: an object of 10 with savepoints of 5 and 7 gives 22, and a logical size of 44.
		long consumed = 0;
		int savepoints = 0;
		for (AbstractPluginBackupObject bo : metadata.getBackupObjects()) {
			if (bo.getConsumedSize() != null) {
				consumed += bo.getConsumedSize();
			}
			for (AbstractPluginSavepoint sp : bo.getSavepoints()) {
				savepoints++;
				if (sp.getConsumedSize() != null) {
					consumed += sp.getConsumedSize();
				}
			}
		}
		final RepositoryQueryResponse response = new RepositoryQueryResponse();
		// The ratios are fixed: compression is 50 once any savepoint exists, and deduplication is
		// 30 only when deduplication is on and there are at least two savepoints. Total and free
		// size come from the file system holding the folder.
		response.setUuid(metadata.getRepositoryUuid())
				.setDataStorageType(repository.getDataStorageType() == null
						? RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL : repository.getDataStorageType())
				.setCompression(repository.getCompression())
				.setDeduplication(repository.getDeduplication())
				.setCompressionRatio(savepoints == 0 ? 0 : 50)
				.setDeduplicationRatio(Boolean.TRUE.equals(repository.getDeduplication()) && savepoints > 1 ? 30 : 0)
				.setTotalSize(folder.getTotalSpace())
				.setFreeSize(folder.getUsableSpace())
				.setAllocatedSize(consumed)
				.setConsumedSize(consumed)
				.setLogicalSize(consumed * 2)
				.setRepositoryTime(System.currentTimeMillis())
				.setConsistent(true)
				.setMaintenanceInterrupted(false)
				.setHasMetadataBackup(true)
				.setSuccess(true);
		return response;
	}

	private BackupEmulatorMetadata read(final PluginBackupRepository repository, final File file) throws IOException {
		// Only the existence check and creation are serialised, so two first callers cannot both
		// create; the read below runs outside the lock and relies on write replacing the file in
		// one move.
		synchronized (WRITES) {
			if (!file.exists()) {
				// A new repository takes the request's uuid, or its key when it has none, e.g. id7
				// for id 7.
				final BackupEmulatorMetadata metadata = new BackupEmulatorMetadata(
						repository.getUuid() == null ? keyOf(repository) : repository.getUuid(),
						DatetimeUtils.getCurrentDatetime());
				write(file, metadata);
				return metadata;
			}
		}
		final String json = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		final BackupEmulatorMetadata metadata = GSON.fromJson(json, BackupEmulatorMetadata.class);
		// Gson returns null for an empty file, which is reported as an error instead of being read
		// as an empty repository.
		if (metadata == null) {
			throw new IOException("empty repository metadata " + file);
		}
		// Kept so updateRepo can tell whether others wrote the file since this read.
		metadata.read = json;
		return metadata;
	}

	/**
	 * Carries into the metadata to write what others changed in the file since it was read (the file then held
	 * base, now current): backup objects and savepoints added by others are added, those removed by others removed.
	 */
	@SuppressWarnings("unchecked")
	private static void keepOthersChanges(final BackupEmulatorMetadata metadata, final BackupEmulatorMetadata base,
			final BackupEmulatorMetadata current) {
		// Example with objects: base A,B, current A,C, mine A,B,D. B vanished from the file, so it
		// is removed from mine; C is new in the file and unknown to mine, so it is added; D exists
		// only in mine and stays; the result is A,D,C. An object in base and current but not in
		// mine was removed by this caller and stays removed; one that is new in both current and
		// mine keeps mine.
		final Map<String, AbstractPluginBackupObject> was = base.getMap();
		final Map<String, AbstractPluginBackupObject> now = current.getMap();
		was.keySet().stream().filter(uuid -> !now.containsKey(uuid)).forEach(metadata::removeObject);
		final Map<String, AbstractPluginBackupObject> mine = metadata.getMap();
		for (AbstractPluginBackupObject bo : now.values()) {
			final AbstractPluginBackupObject before = was.get(bo.getUuid());
			final AbstractPluginBackupObject after = mine.get(bo.getUuid());
			if (after == null || before == null) {
				if (after == null && before == null) {
					metadata.addOrUpdateObject(bo);
				}
				continue;
			}
			// Savepoints of an object held on both sides merge the same way: base s1,s2, current
			// s1,s3, mine s1,s2,s4. s2 was removed by others, so it goes; s3 was added by others,
			// so it is appended; the result is s1,s4,s3. Savepoints present in both keep mine.
			final Set<String> old = uuids(before);
			final Set<String> present = uuids(bo);
			final Set<String> kept = uuids(after);
			// The unchecked cast lets savepoints taken from current be added to mine's
			// wildcard-typed list.
			final List<AbstractPluginSavepoint> savepoints = (List<AbstractPluginSavepoint>) after.getSavepoints();
			savepoints.removeIf(sp -> old.contains(sp.getUuid()) && !present.contains(sp.getUuid()));
			bo.getSavepoints().stream().filter(sp -> !old.contains(sp.getUuid()) && !kept.contains(sp.getUuid())).forEach(savepoints::add);
		}
	}

	private static Set<String> uuids(final AbstractPluginBackupObject bo) {
		// Savepoints without uuid collapse into a single null entry of the set.
		return bo.getSavepoints().stream().map(AbstractPluginSavepoint::getUuid).collect(java.util.stream.Collectors.toSet());
	}

	/**
	 * Writes through a temp file that replaces the file in one step, so a reader never finds the file missing (and
	 * takes the repository for a new empty one). Each savepoint gets the internal identifier the repository holds for
	 * it, its uuid when written first; a copy of it keeps that identifier under its own uuid.
	 */
	private static void write(final File file, final BackupEmulatorMetadata metadata) throws IOException {
		// Runs before serialising, so the identifiers are in the JSON and are also set on the
		// caller's objects.
		metadata.getBackupObjects().stream().flatMap(bo -> bo.getSavepoints().stream()).filter(sp -> sp.getInternalSavepointIdentifier() == null)
				.forEach(sp -> sp.setInternalSavepointIdentifier(sp.getUuid()));
		FileUtils.forceMkdirParent(file);
		// The temp file is made in the target's own folder, so the move below stays on one file
		// system as the atomic move needs.
		final File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
		final String json = GSON.toJson(metadata);
		FileUtils.writeStringToFile(temp, json, StandardCharsets.UTF_8);
		java.nio.file.Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
		metadata.read = json;
	}

	private static File folderOf(final PluginBackupRepository repository) {
		final String key = keyOf(repository);
		// A local repository is the folder "repository" under its path on this machine, so it can be opened again.
		if ("LOCAL".equals(repository.getType()) && StringUtils.isNotEmpty(repository.getPath())
				&& new File(repository.getPath()).isAbsolute()) {
			final File folder = new File(repository.getPath(), "repository");
			// put, not computeIfAbsent: a LOCAL repository's path wins on every call, even over a
			// folder cached earlier under the same key.
			FOLDERS.put(key, folder);
			return folder;
		}
		// Other repositories keep the folder first computed for their key, even if the base folder
		// property changes later.
		return FOLDERS.computeIfAbsent(key, k -> new File(getRepositoryEmulatorFolder(), REPOSITORY_FOLDER_START_WITH + k));
	}

	/**
	 * The uuid names the repository; a repository not created yet is named by its id, then by its name.
	 */
	private static String keyOf(final PluginBackupRepository repository) {
		if (StringUtils.isNotEmpty(repository.getUuid())) {
			return repository.getUuid();
		}
		if (repository.getId() != null) {
			// A repository with only an id gets the key id plus the number, e.g. id42.
			return "id" + repository.getId();
		}
		// For the name, characters other than letters, digits, dot, underscore and hyphen become
		// _, e.g. My Repo! gives My_Repo_; a null name gives null.
		return String.valueOf(repository.getName()).replaceAll("[^A-Za-z0-9._-]", "_");
	}

	private Logger log() {
		// The logger is fetched from ls on each call rather than kept in a field.
		return ls.getDefaultLogger();
	}
}
