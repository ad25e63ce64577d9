/*
 * Drives the file-indexing path of one recovery point end to end inside the running program. A
 * helper creates a local repository on an emulated transporter, then writes a VMware backup object
 * with two full recovery points into its metadata through the repository emulator. It then
 * discovers the repository so the backup object and its recovery points exist. The test follows
 * the writer session's order: an empty per-disk CSV, rows written, a metadata file, both moved
 * into a zip archive whose size goes on the savepoint request, and the temp files deleted. It then
 * checks the archive, the search dao's results, the refusal of a request without an index uuid,
 * and the removal of archive and rows together with the recovery point.
 */
package com.company.product.services.indexing.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipFile;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileSystemDao;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingDriveInfoDto;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSavepointDto;
import com.company.product.services.globalsearch.facade.filesystem.dto.FileIndexingSearchParamDto;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.indexing.core.call.CreateSavepointRequest;
import com.company.product.services.indexing.core.call.FileIndexingArchiveDataRequest;
import com.company.product.services.indexing.core.dto.FileIndexingDiskVolumeInfoDto;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.CollectionUtils;

/**
 * File indexing behind the licence check of the backup run (a repository and its backups need one): a backup with a
 * recovery point is put in a local repository through an emulated transporter, as a run leaves it, and its guest file
 * index is written as the indexing steps of the backup write it (per-disk CSV, metadata, zip archive, index rows); the
 * global search's file-system dao finds it, and removing the recovery point removes its index.
 */
class FileIndexingJobTest {

    @Test
    void indexOfARecoveryPointIsWrittenFoundAndRemovedWithIt() throws Exception {
        // The nanoTime suffix keeps the transporter, repository and folder names apart between
        // runs.
        String name = "fij-" + System.nanoTime();
        File folder = Files.createTempDirectory(name).toFile();
        BackupObject bo = backup(name, folder);
        // Recovery points of the backup: the first is indexed, and the second is used later for
        // the refused request.
        Savepoint sp = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getSavepoints(bo)).get(0);
        FileIndexingService service = ProgramInside.bean(FileIndexingService.class);

        // The disk uuid names the CSV entry inside the archive and links the disk-volume info to
        // it.
        String indexUuid = UUID.randomUUID().toString();
        String diskUuid = UUID.randomUUID().toString();
        FileSystemIndexWriterSession session = service.createWriterSession();
        // One empty CSV is created per disk uuid in the list, so get(0) is the file for diskUuid.
        File csv = session.createEmptyFiles(indexUuid, List.of(diskUuid)).get(0);
        // Two rows, both marked added: a file with modified time 1 and size 42, and its folder;
        // only the file row is checked later.
        session.write(csv, List.of(new FileIndexingObject().setFullName("C:\\Users\\a\\report.docx").setModified(1L).setSize(42L)
                .setAdded(true).setFile(true), new FileIndexingObject().setFullName("C:\\Users\\a").setAdded(true)));
        // Ties the index uuid to the recovery point uuid, job id 7 and the names; 7 matches the
        // job id that request uses.
        File metadata = ProgramInside.system(() -> service.createFileIndexingMetadataFile(indexUuid, sp.getUuid(), 7L, name, bo.getName()));
        // Moves the CSV and metadata into an archive under the repository and backup-object
        // folders; the returned size is later stored on the savepoint request and compared with
        // the archive's length.
        long size = session.moveFileIndexingDataToArchive(new FileIndexingArchiveDataRequest().setFileIndexingFolder(service.getFileIndexingFolder())
                .setBackupRepositoryUuid(bo.getRepository().getUuid()).setBackupObjectUuid(bo.getUuid()).setIndexUuid(indexUuid)
                .setFiles(List.of(csv, metadata)));
        // After archiving, the temp CSV is deleted; its rows live on only inside the archive.
        session.deleteFileIndexingTempFiles(indexUuid, List.of(csv));
        assertFalse(csv.exists());
        // Registers the index for the first recovery point, with its archive size and one disk
        // volume labelled C:\, which the dao returns later.
        ProgramInside.system(() -> service.createSavepoint(request(name, bo, sp, indexUuid).setFileIndexingDataSize(size)
                .setFileIndexingDiskVolumeInfoDtos(List.of(new FileIndexingDiskVolumeInfoDto().setUuid(diskUuid).setDriveLabel("C:\\")))));

        // Rebuilds the archive path from the same folder and uuids that the move used.
        File archive = FileIndexingUtils.generateFileIndexingIndexArchiveFile(FileIndexingUtils.getDataFolderForBackupObject(
                service.getFileIndexingFolder(), bo.getRepository().getUuid(), bo.getUuid()), indexUuid);
        assertEquals(size, archive.length());
        try (ZipFile zip = new ZipFile(archive)) {
            // The CSV entry, read as UTF-8, must start with the file row: a plus sign, the name,
            // then 1, 42 and 1.
            String rows = new String(zip.getInputStream(zip.getEntry(diskUuid + ".csv")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(rows.startsWith("+,C:\\Users\\a\\report.docx,1,42,1"), rows);
            // The metadata entry must carry the recovery point uuid given to
            // createFileIndexingMetadataFile.
            assertTrue(new String(zip.getInputStream(zip.getEntry("metadata.txt")).readAllBytes()).contains(sp.getUuid()));
        }
        GlobalSearchFileSystemDao dao = ProgramInside.bean(GlobalSearchFileSystemDao.class);
        // Search is limited to this backup object's id, so index rows written by other tests do
        // not count.
        FileIndexingSearchParamDto search = new FileIndexingSearchParamDto().setBackupObjectIds(List.of(String.valueOf(bo.getId())));
        List<FileIndexingSavepointDto> found = ProgramInside.system(() -> dao.getFileIndexingSavepoints(search));
        // Exactly one indexed recovery point, with the index uuid and savepoint id given to
        // createSavepoint.
        assertEquals(1, found.size());
        assertEquals(indexUuid, found.get(0).getIndexUuid());
        assertEquals(sp.getId().longValue(), found.get(0).getSavepointId());
        // Disk volumes are looked up by the index row's own id, not by the recovery point's id.
        List<FileIndexingDriveInfoDto> disks = ProgramInside.system(() -> dao.getDiskVolumesByFileIndexingSavepointId(found.get(0).getFileIndexingSavepointId()));
        assertEquals("C:\\", disks.get(0).getDriveLabel());
        // The count for the same search is the single C:\ volume.
        assertEquals(1, (int) ProgramInside.system(() -> dao.getCountDiskVolumeInfoForSearch(search)));

        // an index without its uuid is refused, and leaves no row
        Savepoint other = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getSavepoints(bo)).get(1);
        // The second recovery point is used so the check cannot be hidden by the index already
        // stored for the first.
        assertThrows(FileIndexingServiceException.class, () -> ProgramInside.system(() -> service.createSavepoint(request(name, bo, other, null)
                .setFileIndexingDiskVolumeInfoDtos(List.of(new FileIndexingDiskVolumeInfoDto().setUuid(diskUuid))))));
        // A recovery point with no index row gives null here, not an empty list.
        assertNull(ProgramInside.system(() -> service.getFileIndexingSavepointsBySavepointId(other.getId())));

        // removing the recovery point removes its index rows and archive
        ProgramInside.system(() -> ProgramInside.bean(BackupService.class).removeBackupObjectSavepoints(
                new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.MANUALLY).setBo(bo).setSpList(CollectionUtils.arl(sp))));
        // The test polls every 100 ms for up to 20 seconds because the archive may still exist
        // when the call returns, and only then asserts.
        long until = System.currentTimeMillis() + 20000;
        while (archive.exists() && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
        assertFalse(archive.exists());
        // Both the row lookup and the dao search now come back empty for the removed recovery
        // point.
        assertNull(ProgramInside.system(() -> service.getFileIndexingSavepointsBySavepointId(sp.getId())));
        assertTrue(ProgramInside.system(() -> dao.getFileIndexingSavepoints(search)).isEmpty());
    }

    /**
     * Builds the request used by both createSavepoint calls: job id 7 and the name, the backup
     * object and repository uuids, and the recovery point's id and creation time; the index uuid
     * may be null.
     */
    private static CreateSavepointRequest request(String name, BackupObject bo, Savepoint sp, String indexUuid) {
        return new CreateSavepointRequest().setJobId(7L).setJobName(name).setIndexUuid(indexUuid).setBackupObjectUuid(bo.getUuid())
                .setBackupRepositoryUuid(bo.getRepository().getUuid()).setSavepointId(sp.getId()).setSavepointCreated(sp.getCreated());
    }

    /** A local repository through an emulated transporter, holding a VMware backup with two recovery points. */
    private static BackupObject backup(String name, File folder) throws Exception {
        BackupRepository br = ProgramInside.system(() -> {
            TransporterHost th = ProgramInside.bean(ManagePhysicalTransporterOperation.class).add((AddPhysicalTransporterRequest)
                    new AddPhysicalTransporterRequest().setName(name).setHost(name + ".emu").setPort(9446).setLocal(false).setLoadFactor(6))
                    .getTransporterHost();
            // The transporter is discovered before a repository is created on it by id.
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(th));
            CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                    .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                    .setCompression(Storage.COMPRESSION.FAST).setDeduplication(true).setEncryption(false);
            request.setTransporterId(th.getId()).setName(name).setType(BackupRepository.TYPE.LOCAL).setPath(folder.getPath()).setPreventModification(false);
            BackupRepository created = ProgramInside.bean(BackupService.class).create(request);
            ProgramInside.bean(BackupService.class).attach(new AttachBackupRepositoryRequest().setBr(created));
            return created;
        });
        // The emulator writes repository metadata straight into the folder, as a backup run would
        // leave it.
        UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setType("LOCAL").setPath(folder.getPath());
        // pbr names the same uuid and folder as the created repository, so the metadata read and
        // written is that repository's.
        BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
        VmwarePluginBackupObject pbo = new VmwarePluginBackupObject();
        pbo.setUuid(UUID.randomUUID().toString());
        pbo.setName(name + "-vm");
        pbo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        String previous = null;
        // The loop runs for d = 2 and then d = 1: the first point is two days old with consumed
        // size 2000, the second one day old with 1000, each pointing to the one before it (null
        // for the first).
        for (int d = 2; d > 0; d--) {
            VmwarePluginSavepoint psp = new VmwarePluginSavepoint().setVmIdentifier("vm-1");
            psp.setUuid(UUID.randomUUID().toString()).setName(pbo.getName()).setCreated(DateTime.now().minusDays(d))
                    .setType(RepositoryConstants.SAVEPOINT_TYPE.FULL).setPreviousSavepointUuid(previous).setConsumedSize(1000L * d);
            previous = psp.getUuid();
            pbo.getSavepoints().add(psp);
        }
        metadata.addOrUpdateObject(pbo);
        // Writes the object and its recovery points into the repository folder; a failed update
        // stops the test here.
        assertTrue(emulator.updateRepo(pbr, metadata).isSuccess());
        return ProgramInside.system(() -> {
            BackupRepository attached = ProgramInside.bean(GenericResolver.class).get(BackupRepository.class, br.getId());
            // Discovery reads the written metadata so the backup object and both recovery points
            // appear in the program.
            ProgramInside.bean(BackupService.class).discover(new DiscoverBackupRepositoryRequest().setBr(attached));
            // get(0) is the backup object written above, the only one put into this new
            // repository.
            BackupObject found = ProgramInside.bean(BackupObjectService.class).getByRepository(attached).get(0);
            // The uuid is read inside system before the object is returned; the value itself is
            // discarded.
            found.getRepository().getUuid();
            return found;
        });
    }
}
