/*
 * Stores and removes the file index of backup savepoints, pairing database rows (one
 * FileIndexingSavepoint plus its disk volume infos) with archive files under the
 * "file-indexing-data" storage folder. createSavepoint and cloneIndex save rows inside a
 * transaction. The delete methods remove archive files first through a
 * FileSystemIndexWriterSession and then delete rows inside gr.write. Every file operation builds a
 * new writer session over the same folder, so sessions share no state between calls. Failures are
 * wrapped in FileIndexingServiceException.
 */
package com.company.product.services.indexing.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.indexing.core.call.CloneIndexRequest;
import com.company.product.services.indexing.core.call.CreateSavepointRequest;
import com.company.product.services.indexing.core.call.FileIndexingArchiveCloneRequest;
import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.services.indexing.core.model.FileIndexingDiskVolumeInfo;
import com.company.product.services.indexing.core.model.FileIndexingMetadata;
import com.company.product.services.indexing.core.model.FileIndexingSavepoint;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.serialization.SerializationUtils;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FileIndexingService {

	@Autowired
	@Qualifier("AlerterMain")
	private Alerter alerter;

	@Autowired
	@Qualifier("AlerterDump")
	protected Alerter alerterDump;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private StorageFolderService storageFolderService;

	@Autowired
	private FileIndexingDao fileIndexingDao;

	@PostConstruct
	private void init() throws StorageFolderServiceException {
		// The folder must be registered under this name before getFileIndexingFolder or
		// createWriterSession can resolve it.
		storageFolderService.register ("file-indexing-data", true, false);
	}

	public File getFileIndexingFolder() throws StorageFolderServiceException {
		return storageFolderService.getFolder ("file-indexing-data");
	}

	/**
	 * Because every error is caught and rethrown wrapped, rollbackFor Throwable is what still
	 * rolls back both the savepoint row and its volume rows.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public FileIndexingSavepoint createSavepoint(CreateSavepointRequest request) throws FileIndexingServiceException {
		try {
			FileIndexingSavepoint fileIndexingSavepoint = new FileIndexingSavepoint()
					.setUuid(request.getIndexUuid())
					.setCreated(request.getSavepointCreated())
					.setJobId(request.getJobId())
					.setJobName(request.getJobName())
					.setSavepointId(request.getSavepointId())
					.setBackupObjectUuid(request.getBackupObjectUuid())
					.setBackupRepositoryUuid(request.getBackupRepositoryUuid())
					.setSize(request.getFileIndexingDataSize());

			// The saved instance returned by gr.save is kept so the volume rows reference the
			// persisted savepoint and the caller receives it.
			fileIndexingSavepoint = gr.save(fileIndexingSavepoint);

			List<FileIndexingDiskVolumeInfo> diskVolumeInfoList = new ArrayList<>();
			// An empty DTO list saves the savepoint with no volume rows.
			for (FileIndexingDiskVolumeInfoDto diskDto : request.getFileIndexingDiskVolumeInfoDtos()) {
				FileIndexingDiskVolumeInfo info = new FileIndexingDiskVolumeInfo();
				info.setUuid(diskDto.getUuid())
						.setFileIndexingSavepoint(fileIndexingSavepoint)
						.setDriveLabel(diskDto.getDriveLabel())
						.setDriveLetter(diskDto.getDriveLetter())
						.setDriveUuid(diskDto.getDriveUuid());
				diskVolumeInfoList.add(info);
			}
			gr.save(diskVolumeInfoList);

			return fileIndexingSavepoint;
		} catch (Throwable t) {
			throw new FileIndexingServiceException(t);
		}
	}

	/**
	 * Ids without an index row are skipped, so an empty or unindexed list only produces log lines.
	 * The first failing id ends the loop, and ids already processed stay deleted.
	 */
	public void deleteSavepoint(Collection<Long> savepointIds) throws FileIndexingServiceException {
		try {
			alerter.l7info("services.file.indexing.delete.sp.list", savepointIds);
			long start = System.currentTimeMillis();
			int total = 0;
			for (Long savepointId : savepointIds) {
				FileIndexingSavepoint fileIndexingSavepoint = getFileIndexingSavepointsBySavepointId(savepointId);
				if (fileIndexingSavepoint == null) {
					continue;
				}

				FileSystemIndexWriterSession session = createWriterSession();

				// Archive files go before the rows; if file deletion throws, the row survives and
				// a later call can find it again.
				session.deleteFileIndexingArchiveFiles(getFileIndexingFolder(), fileIndexingSavepoint.getUuid(), fileIndexingSavepoint.getBackupRepositoryUuid(), fileIndexingSavepoint.getBackupObjectUuid());

				long fileIndexingSavepointId = fileIndexingSavepoint.getId();
				alerter.l7info("services.file.indexing.delete.sp", fileIndexingSavepointId);
				
				// An AtomicInteger lets the lambda report a count; it sums volume rows and the
				// savepoint row, for example 3 volumes plus 1 savepoint gives 4 added to total.
				AtomicInteger savepointRowCount = new AtomicInteger();
				gr.write(() -> {
					savepointRowCount.set(fileIndexingDao.deleteDiskVolumeInfos(fileIndexingSavepointId));
					savepointRowCount.addAndGet(fileIndexingDao.deleteFileIndexingSavepoint(fileIndexingSavepointId));
				});
				total += savepointRowCount.get();
				
				// Elapsed is measured from the start of the whole call, so each per-savepoint log
				// shows cumulative time, logged only above 3 ms.
				long elapsed = System.currentTimeMillis() - start;
				if (elapsed > 3) {
					alerter.l7info("services.file.indexing.delete.sp.result", savepointRowCount, elapsed);
				}
			}

			long elapsed = System.currentTimeMillis() - start;
			if (elapsed > 3) {
				alerter.l7info("services.file.indexing.delete.sp.result", total, elapsed);
			}
		} catch (Throwable t) {
			throw new FileIndexingServiceException(t);
		}
	}
	
	public void deleteSavepointsByRepository (String backupRepositoryUuid) throws FileIndexingServiceException {
		if (backupRepositoryUuid == null) {
			return; // a repository never created has no index
		}
		try {
			alerter.l7info("services.file.indexing.delete.repository", backupRepositoryUuid);
			long start = System.currentTimeMillis();
			FileSystemIndexWriterSession session = createWriterSession();
			// Deletes all archive files of the repository in one call, then both row kinds by
			// repository UUID instead of by savepoint.
			session.deleteFileIndexingArchiveFiles(getFileIndexingFolder(), backupRepositoryUuid);
			gr.write(() -> {
				fileIndexingDao.deleteDiskVolumeInfos(backupRepositoryUuid);
				fileIndexingDao.deleteFileIndexingSavepoint(backupRepositoryUuid);
			});
			

			long elapsed = System.currentTimeMillis() - start;
			if (elapsed > 3) {
				alerter.l7info("services.file.indexing.delete.repository.result", elapsed);
			}
		} catch (Throwable t) {
			throw new FileIndexingServiceException(t);
		}
	}

	/**
	 * Does nothing beyond logging when the source savepoint has no index row. Otherwise it creates
	 * a new index row and volume rows for the target, writes a metadata file and clones the
	 * archive from the source data folder to the target.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public void cloneIndex(CloneIndexRequest request) throws FileIndexingServiceException {
		FileSystemIndexWriterSession session = null;
		String indexUuid = null;

		try {
			long sourceSavepointId = request.getSourceSavepointId();
			long targetSavepointId = request.getTargetSavepointId();

			alerter.l7info("services.file.indexing.clone.index", sourceSavepointId);

			session = createWriterSession();

			FileIndexingSavepoint sourceFileIndexingSavepoint = getFileIndexingSavepointsBySavepointId(sourceSavepointId);
			if (sourceFileIndexingSavepoint != null) { //indexing was done for this backup session
				// A fresh UUID keeps the clone's index distinct from the source's; being non-null
				// also enables the temp cleanup in finally.
				indexUuid = UUID.randomUUID().toString();
				String targetBackupObjectUuid = request.getTargetBackupObjectUuid();
				String targetBackupRepositoryUuid = request.getTargetBackupRepositoryUuid();

				FileIndexingSavepoint newFileIndexingSavepoint = new FileIndexingSavepoint()
						.setUuid(indexUuid)
						.setCreated(request.getTargetSavepointCreated())
						.setJobId(request.getTargetJobId())
						.setJobName(request.getTargetJobName())
						.setSavepointId(targetSavepointId)
						.setBackupRepositoryUuid(targetBackupRepositoryUuid)
						.setBackupObjectUuid(targetBackupObjectUuid)
						.setSize(sourceFileIndexingSavepoint.getSize());

				newFileIndexingSavepoint = gr.save(newFileIndexingSavepoint);

				List<FileIndexingDiskVolumeInfo> sourceDiskVolumeInfoList = getFileIndexingDiskVolumeInfos(sourceFileIndexingSavepoint);
				List<FileIndexingDiskVolumeInfo> targetDiskVolumeInfoList = new ArrayList<>();
				for (FileIndexingDiskVolumeInfo sourceDiskVolume : sourceDiskVolumeInfoList) {
					// Each copied volume keeps the source volume's UUID but points at the new
					// savepoint row.
					String diskUuid = sourceDiskVolume.getUuid();

					FileIndexingDiskVolumeInfo targetDiskVolume = new FileIndexingDiskVolumeInfo()
							.setUuid(diskUuid)
							.setFileIndexingSavepoint(newFileIndexingSavepoint)
							.setDriveLabel(sourceDiskVolume.getDriveLabel())
							.setDriveLetter(sourceDiskVolume.getDriveLetter())
							.setDriveUuid(sourceDiskVolume.getDriveUuid());

					targetDiskVolumeInfoList.add(targetDiskVolume);
				}
				gr.save(targetDiskVolumeInfoList);

				// The metadata records the target savepoint's UUID, looked up from the Savepoint
				// table, with the target job and VM name.
				File metadataFile = createFileIndexingMetadataFile(indexUuid, getSavepointUuid(targetSavepointId), request.getTargetJobId(), request.getTargetJobName(), request.getVmName());

				File fileIndexingFolder = getFileIndexingFolder();
				File sourceFileIndexingDataFolder = FileIndexingUtils.getDataFolderForBackupObject(fileIndexingFolder, request.getSourceBackupRepositoryUuid(), request.getSourceBackupObjectUuid());
				File targetFileIndexingDataFolder = FileIndexingUtils.getDataFolderForBackupObject(fileIndexingFolder, request.getTargetBackupRepositoryUuid(), request.getTargetBackupObjectUuid());

				FileIndexingArchiveCloneRequest cloneRequest = new FileIndexingArchiveCloneRequest()
						.setMetadata(metadataFile)
						.setSourceFileIndexingDataFolder(sourceFileIndexingDataFolder)
						.setTargetFileIndexingDataFolder(targetFileIndexingDataFolder)
						.setSourceIndexUuid(sourceFileIndexingSavepoint.getUuid())
						.setTargetIndexUuid(indexUuid);

				session.cloneFileIndexingArchive(cloneRequest);
			}
		} catch (Throwable t) {
			throw new FileIndexingServiceException(t);
		} finally {
			// Temp files are removed on success and failure alike, but only once an index UUID was
			// assigned.
			if (session != null && indexUuid != null) {
				session.deleteFileIndexingTempFiles(indexUuid, Collections.emptyList());
			}
		}
	}

	private String getSavepointUuid(long savepointId) {
		return gr.get(Savepoint.class, savepointId).getUuid();
	}

	public FileIndexingSavepoint getFileIndexingSavepointsBySavepointId(long savepointId) {
		// Returns the single index row for the savepoint id; callers treat null as not indexed.
		return gr.getSingleByAttribute(FileIndexingSavepoint.class, null,
				new Object[]{"savepointId", savepointId});
	}

	private List<FileIndexingDiskVolumeInfo> getFileIndexingDiskVolumeInfos(FileIndexingSavepoint fileIndexingSavepoint) {
		return gr.getMultipleByAttribute(FileIndexingDiskVolumeInfo.class, null,
				new Object[]{"fileIndexingSavepoint", fileIndexingSavepoint});
	}

	public File createFileIndexingMetadataFile(String indexUuid, String savepointUuid, long jobId, String jobName, String vmName) throws FileIndexingServiceException {
		try {
			FileIndexingMetadata metadata = new FileIndexingMetadata()
					.setSavepointUuid(savepointUuid)
					.setJobId(jobId)
					.setJobName(jobName)
					.setVmName(vmName)
					.setVersion(VersionService.getProductVersion().getShortVersion());

			FileSystemIndexWriterSession session = createWriterSession();
			// Metadata is serialized to JSON with the shared Gson instance, including the product
			// short version, and the session writes it as a file for indexUuid.
			return session.createFileIndexingMetadataFile(indexUuid, SerializationUtils.getSharedGsonInstance().toJson(metadata));
		} catch (Throwable t) {
			throw new FileIndexingServiceException(t);
		}
	}

	public void deleteFileIndexingTempFolder() throws FileIndexingServiceException {
		try {
			FileSystemIndexWriterSession session = createWriterSession();
			session.deleteFileIndexingTempFolder();
		} catch (Throwable t) {
			throw new FileIndexingServiceException(t);
		}
	}

	/**
	 * Read-only transaction around the DAO's byte total of stored index data.
	 */
	@Transactional(readOnly = true, rollbackFor = Throwable.class)
	public long getFileIndexingDataSize() throws FileIndexingServiceException {
		try {
			return fileIndexingDao.getFileIndexingDataSizeBytes();
		} catch (Throwable t) {
			throw new FileIndexingServiceException(t);
		}
	}

	public FileSystemIndexWriterSession createWriterSession() throws StorageFolderServiceException {
		// Each call returns a new session bound to the folder resolved at that moment.
		return new FileSystemIndexWriterSession(alerter, getFileIndexingFolder());
	}

	public void updateFileSystemIndexingInfo (Savepoint oldSavepoint, Savepoint newSavepoint) {
		// Moves the index row from the old savepoint id to the new one; when the old savepoint has
		// no index, nothing changes.
		FileIndexingSavepoint fileIndexingSavepoint = getFileIndexingSavepointsBySavepointId (oldSavepoint.getId());
		if (fileIndexingSavepoint != null) {
			fileIndexingSavepoint.setSavepointId (newSavepoint.getId());
			gr.save (fileIndexingSavepoint);
		}
	}
}
