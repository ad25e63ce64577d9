package com.company.product.api.plugin.features.repository;

import com.company.product.api.plugin.features.filelevel.model.FileLevelFlrSession;
import com.company.product.api.plugin.features.nas.model.NasFlrSession;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.repository.call.DestroyBackupSavepointsRequest;
import com.company.product.api.plugin.features.repository.call.ExportSavepointRequest;
import com.company.product.api.plugin.features.repository.call.ExportSavepointResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.UploadSelfBackupResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;

/**
 * Operations on the backup objects of a repository.
 */
public interface RepositoryService {

	/**
	 * Makes a new, empty repository at the repository's location.
	 */
	RepositoryQueryResponse create(PluginBackupRepository repository);

	/**
	 * Opens an existing repository (import).
	 */
	RepositoryQueryResponse open(PluginBackupRepository repository);

	/**
	 * Takes a detached repository back into use.
	 */
	RepositoryQueryResponse attach(PluginBackupRepository repository);

	/**
	 * Reads the repository's state, sizes and backups.
	 */
	RepositoryQueryResponse query(PluginBackupRepository repository);

	/**
	 * Stops using the repository; its data stays.
	 */
	RepositoryResponse detach(PluginBackupRepository repository);

	/**
	 * Removes the repository and all its data.
	 */
	RepositoryResponse destroy(PluginBackupRepository repository);

	RepositoryResponse startMaintenance(PluginBackupRepository repository, boolean selfHealing, boolean spaceReclaim,
			boolean verification, boolean resume, ProgressListener progressListener, StopCheckCallback stopCheckCallback);

	/**
	 * Replaces the source item metadata kept with a savepoint.
	 */
	RepositoryResponse updateSavepointMetadata(PluginBackupRepository repository, String backupObjectUuid, String savepointUuid,
			AbstractPluginBackupObject.SOURCE_TYPE sourceType, byte[] metadata);

	/**
	 * Stores a self-backup bundle (a file of the server) as a new savepoint of the self-backup object of the
	 * given uuid, with its metadata.
	 */
	UploadSelfBackupResponse uploadSelfBackup(PluginBackupRepository repository, String backupUuid, String filePath,
			byte[] metadata, ProgressListener progressListener, StopCheckCallback stopCheckCallback);

	RepositoryResponse destroyBackupSavepoints(DestroyBackupSavepointsRequest request, AbstractPluginBackupObject.SOURCE_TYPE sourceType);

	RepositoryResponse destroyBackup(PluginBackupRepository repository, String backupObjectUuid, AbstractPluginBackupObject.SOURCE_TYPE sourceType);

	/**
	 * @param withSavepoints whether the savepoints of the object are listed too
	 */
	GetBackupObjectResponse getBackupObject(PluginBackupRepository repository, String backupObjectUuid, boolean withSavepoints);

	/**
	 * Writes the disks of a savepoint, each as one image file of the requested format, into a folder of the
	 * repository's transporter or into a folder on a CIFS or NFS share; the response lists the files written.
	 * Progress is reported from 0 to 10000; a stop ends the call with CALL_STOPPED and removes the files of the
	 * call.
	 */
	ExportSavepointResponse exportSavepoint(ExportSavepointRequest request);

	/**
	 * A session mounting the disks of a recovery point of a backup on a machine (the agent host
	 * given), for recovery of files and application items from the mounted volumes.
	 */
	VirtualMountSession createVirtualMountSession(CreateRestoreFromBackupSessionRequest request, TransporterHostInfo mountHost)
			throws GenericException;

	/**
	 * A file-level session on a recovery point of a backup (files, folders and application
	 * databases of its disks), opened on the repository's transporter.
	 */
	FlrSession createFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException;

	/**
	 * A file-level session on a recovery point of a file share (NAS) backup, which recovers to
	 * shares.
	 */
	NasFlrSession createNasFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException;

	/**
	 * A file-level session on a recovery point of a physical machine or file share backup, which
	 * recovers to shares.
	 */
	FileLevelFlrSession createFileLevelFlrSession(CreateRestoreFromBackupSessionRequest request) throws GenericException;
}
