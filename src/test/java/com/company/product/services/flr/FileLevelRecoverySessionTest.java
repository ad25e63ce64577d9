/*
 * Opens a file-level recovery session on a recovery point seeded into an emulated repository,
 * waits for it to become active, lists disks, partitions, folders and a database's tables through
 * it, then closes it. The static backup methods build the repository: they add and discover a
 * physical transporter, create and attach a local repository on a temp folder, write one backup
 * with one savepoint into the emulator's metadata, and let the backup service discover it;
 * GlobalSearchMiningTest reuses them. Each listing goes through list, which runs a list operation
 * and reads its result from the session context that the ephemeral data service keeps under
 * "ITEM_RECOVERY_SERVICE" and the session UUID.
 */
package com.company.product.services.flr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.emulation.flr.VirtualMountEmulatedSession;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.flr.core.ItemRecoveryService;
import com.company.product.services.flr.core.call.CloseRequest;
import com.company.product.services.flr.core.call.ListPathRequest;
import com.company.product.services.flr.core.call.OpenRequest;
import com.company.product.services.flr.core.call.OpenResponse;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.operations.FlrSessionCloseOperation;
import com.company.product.services.flr.core.operations.ListOperation;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.ephemeral.EphemeralDataService;

/**
 * File-level and table-level recovery from their services (they have no console facade): a file-level recovery session
 * is opened on a VMware backup's recovery point in an emulated repository; its disks, partitions and the files of a
 * folder are listed, a SQL Server database file in it opens as a table-level session (the emulator's MS SQL session);
 * once closed, the session can no longer be listed.
 */
public class FileLevelRecoverySessionTest {

    @Test
    void opensASessionOnARecoveryPointAndListsItsFilesAndTheTablesOfADatabase() throws Exception {
        // The nanoTime suffix gives each run its own transporter, repository and backup names, so
        // neither earlier runs nor other tests calling backup collide with them.
        Savepoint sp = backup("flr-" + System.nanoTime());
        // The service-side backup object's UUID and the savepoint's UUID together name the
        // emulated mount folder that the volume path below is built from.
        BackupObject bo = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getBackupObject(sp));
        // what the recovery point holds: a volume with documents and a SQL Server database
        File volume = new File(new File(new File(new File(new File(UniversalRepositoryServiceEmulator.getRepositoryEmulatorFolder(),
                VirtualMountEmulatedSession.MOUNT_FOLDER), bo.getUuid()), sp.getUuid()), "disk-0"), "volume-0");
        // The later assertions expect exactly these names: disk-0 with one partition volume-0,
        // holding the folders Documents and SQL.
        Files.createDirectories(new File(volume, "Documents").toPath());
        Files.writeString(new File(volume, "Documents/readme.txt").toPath(), "read me");
        Files.createDirectories(new File(volume, "SQL").toPath());
        Files.writeString(new File(volume, "SQL/sales.mdf").toPath(), "emulated database");

        // The session is opened with olr support and the MS SQL application type, and the
        // APP_CONTENTS listing of sales.mdf below is made on this session; app scan is off.
        OpenResponse open = ProgramInside.system(() -> ProgramInside.bean(ItemRecoveryService.class).createSession(new OpenRequest()
                .setHvType(CommonConstants.HvType.VMWARE).setType(ResourceConstants.TYPE.BACKUP_OBJECT).setId(bo.getId())
                .setSpId(sp.getId()).setUserSessionId("flr-test").setOlrSupport(true).setAppScan(false)
                .setApplicationType(FlrConstants.APP_TYPE.MS_SQL)));
        String session = open.getSessionUuid();
        // The session UUID is the key of the session context in the ephemeral data service; the
        // same context later holds every operation started on the session.
        AbstractSessionContext<?, ?> context = ProgramInside.bean(EphemeralDataService.class).get("ITEM_RECOVERY_SERVICE", session);
        // The session may not yet be active when createSession returns, so this loop checks every
        // 200 ms, for at most 30 000 ms, whether its state is ACTIVE.
        for (long end = System.currentTimeMillis() + 30_000; context.getState() != AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE; Thread.sleep(200)) {
            ItemRecoveryOperation opening = context.getOperations().get(open.getOperationId());
            // The test fails as soon as the open operation reports failure, showing its reason, or
            // once the 30-second deadline has passed.
            assertTrue(!opening.isFailed() && System.currentTimeMillis() < end, String.valueOf(opening.getReason()));
        }

        // FS_ROOT on the empty path lists the session's disks; only the first is used, and it must
        // be an FlrDisk.
        FlrDisk disk = (FlrDisk) list(session, "", FlrConstants.LIST_MODE.FS_ROOT).get(0);
        assertEquals("disk-0", disk.getName());
        // Paths below the root are built from UUIDs rather than names, /diskUuid/partitionUuid,
        // and only folder and file names are then appended to them.
        String partition = "/" + disk.getUuid() + "/" + disk.getPartitions()[0].getUuid();
        assertEquals("[volume-0]", names(list(session, "/" + disk.getUuid(), FlrConstants.LIST_MODE.NORMAL)));
        assertEquals("[Documents, SQL]", names(list(session, partition, FlrConstants.LIST_MODE.NORMAL)));
        assertEquals("[readme.txt]", names(list(session, partition + "/Documents", FlrConstants.LIST_MODE.NORMAL)));

        // the database file opens as a table-level session (the emulator's SQL Server session)
        assertEquals("[Table 1, Table 2, Table 3, Table 4]", names(list(session, partition + "/SQL/sales.mdf", FlrConstants.LIST_MODE.APP_CONTENTS)));

        // closed, the session is gone
        ProgramInside.system(() -> {
            // The lambda returns null because system is used here with a block that yields a
            // value.
            ProgramInside.bean(FlrSessionCloseOperation.class).run((CloseRequest) new CloseRequest().setSessionUuid(session));
            return null;
        });
        // Closing removes the session's context, so later lookups by its UUID find nothing.
        assertNull(ProgramInside.bean(EphemeralDataService.class).get("ITEM_RECOVERY_SERVICE", session));
        // Any exception counts, since list needs the removed context to read the operation from.
        assertThrows(Exception.class, () -> list(session, partition, FlrConstants.LIST_MODE.NORMAL));
    }

    /**
     * Each item is cast to NamedRestorableItem (any other type throws ClassCastException), and the
     * names are sorted and printed as a list, e.g. "[Documents, SQL]", so the assertions do not
     * depend on listing order.
     */
    private static String names(List<RestorableItem> items) {
        return items.stream().map(o -> ((NamedRestorableItem) o).getName()).sorted().collect(Collectors.toList()).toString();
    }

    /**
     * ListOperation.run returns only an operation id; the listed items are read from that
     * operation's result in the session context, and start 0 with limit 100 keeps at most the
     * first 100 entries.
     */
    private static List<RestorableItem> list(String session, String path, FlrConstants.LIST_MODE mode) throws Exception {
        String id = ProgramInside.system(() -> ProgramInside.bean(ListOperation.class).run(new ListPathRequest().setUuid(session)
                .setPath(path).setListMode(mode).setListFilter(FlrConstants.LIST_FILTER.NORMAL).setStart(0).setLimit(100)));
        AbstractSessionContext<?, ?> context = ProgramInside.bean(EphemeralDataService.class).get("ITEM_RECOVERY_SERVICE", session);
        ItemRecoveryOperation operation = context.getOperations().get(id);
        // The operation is read straight after run returns, with no polling, so the listing has to
        // be finished by then; a failure shows the path and the reason.
        assertTrue(operation.isSucceeded(), path + ": " + operation.getReason());
        return Arrays.asList(((FlrSessionListResult) operation.getResult()).getObjects());
    }

    /** A repository with one VMware backup of one recovery point, as a backup run leaves it; its recovery point. */
    public static Savepoint backup(String name) throws Exception {
        // A VM backup whose one savepoint refers to the VM identifier "vm-1"; the overload below
        // fills in names, UUIDs and sizes.
        VmwarePluginBackupObject pbo = new VmwarePluginBackupObject();
        pbo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        VmwarePluginSavepoint psp = new VmwarePluginSavepoint().setVmIdentifier("vm-1");
        // Adding the savepoint to the backup object makes both go into the emulator's metadata in
        // one addOrUpdateObject call.
        pbo.getSavepoints().add(psp);
        return backup(name, pbo, psp);
    }

    /** A repository with this backup (named after it) of this one recovery point, as a backup run leaves it. */
    public static Savepoint backup(String name, AbstractPluginBackupObject pbo, AbstractPluginSavepoint psp) throws Exception {
        // A fresh temp directory per call serves as the local repository's path, for the service
        // and for the emulator alike.
        File folder = Files.createTempDirectory(name).toFile();
        BackupRepository br = ProgramInside.system(() -> {
            // The transporter is named after the backup, with host name + ".emu"; the repository
            // request below refers to it by id.
            TransporterHost th = ProgramInside.bean(ManagePhysicalTransporterOperation.class).add((AddPhysicalTransporterRequest)
                    new AddPhysicalTransporterRequest().setName(name).setHost(name + ".emu").setPort(9446).setLocal(false).setLoadFactor(6))
                    .getTransporterHost();
            // The transporter is discovered before the repository is created on it.
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(th));
            CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                    .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                    .setCompression(Storage.COMPRESSION.FAST).setDeduplication(true).setEncryption(false);
            request.setTransporterId(th.getId()).setName(name).setType(BackupRepository.TYPE.LOCAL).setPath(folder.getPath())
                    .setPreventModification(false);
            // The repository is created, then attached, then read back through the resolver; the
            // result's UUID is what the emulator's repository description below needs.
            BackupRepository created = ProgramInside.bean(BackupService.class).create(request);
            ProgramInside.bean(BackupService.class).attach(new AttachBackupRepositoryRequest().setBr(created));
            return ProgramInside.bean(GenericResolver.class).get(BackupRepository.class, created.getId());
        });
        // The emulator is used directly, only to read and write the metadata of the repository
        // folder.
        UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
        // The repository is described to the emulator by the same UUID and path that the service
        // stored, so the metadata lands in the folder that discovery reads.
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setType("LOCAL").setPath(folder.getPath());
        BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
        pbo.setUuid(UUID.randomUUID().toString());
        pbo.setName(name + "-vm");
        // The savepoint takes the backup's name, name + "-vm", which is the name global search
        // expects for both; it is a full one created an hour ago, with 1000 bytes consumed.
        psp.setUuid(UUID.randomUUID().toString()).setName(pbo.getName()).setCreated(DateTime.now().minusHours(1))
                .setType(RepositoryConstants.SAVEPOINT_TYPE.FULL).setConsumedSize(1000L);
        metadata.addOrUpdateObject(pbo);
        // updateRepo writes the metadata into the repository folder; if it does not succeed, the
        // test fails here.
        assertTrue(emulator.updateRepo(pbr, metadata).isSuccess());
        return ProgramInside.system(() -> {
            // Discovery imports the emulated backup, which is then looked up by its UUID within
            // this repository; its only savepoint is returned.
            ProgramInside.bean(BackupService.class).discover(new DiscoverBackupRepositoryRequest().setBr(br));
            BackupObject bo = ProgramInside.bean(BackupObjectService.class).getBoByUuidAndRepository(pbo.getUuid(), br);
            return ProgramInside.bean(BackupObjectService.class).getSavepoints(bo).get(0);
        });
    }
}
