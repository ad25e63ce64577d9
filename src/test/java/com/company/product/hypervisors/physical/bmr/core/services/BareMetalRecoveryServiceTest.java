/*
 * Tests bare-metal recovery sessions: a session is created for a booted machine, the recover
 * helper starts the recovery with one disk mapped and polls checkRecoverySession until the state
 * leaves RUNNING or 20 seconds pass. backupInRepository prepares what a successful recovery needs:
 * a physical transporter with an attached local repository, then a physical backup object with one
 * full savepoint written into the repository's emulated metadata, which repository discovery turns
 * into a stored BackupObject. Other cases take the source transporter offline or omit the booted
 * machine's transporter and check the savepoint ends unlocked. A last case points the update check
 * URL at a local call-home server and compares the ISO the image operation prepares.
 */
package com.company.product.hypervisors.physical.bmr.core.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginBackupObject;
import com.company.product.api.plugin.plugins.physical.repository.model.PhysicalPluginSavepoint;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.physical.bmr.core.call.CreateRecoverySessionRequest;
import com.company.product.hypervisors.physical.bmr.core.call.StartRecoverRequest;
import com.company.product.hypervisors.physical.bmr.core.events.BmrCompletedEvent;
import com.company.product.hypervisors.physical.bmr.core.model.RecoveryInfo;
import com.company.product.hypervisors.physical.bmr.core.operations.PatchBmrImageOperation;
import com.company.product.hypervisors.physical.bmr.core.services.exception.BareMetalRecoveryServiceException;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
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
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * A bare-metal recovery session of a booted machine. A session needs a backup and a recovery point; a recovery
 * needs a disk mapping; a recovery of a backup the server does not have ends failed with its completion event; a
 * removed session is gone. A physical backup in a repository is recovered to the booted machine's disks.
 */
class BareMetalRecoveryServiceTest {

    @Test
    void sessionRulesAndFailedRecovery() throws Exception {
        // The first request gives only a host, with no backup object or recovery point, and is
        // refused.
        BareMetalRecoveryService service = ProgramInside.bean(BareMetalRecoveryService.class);
        assertThrows(BareMetalRecoveryServiceException.class,
                () -> service.createRecoverySession(new CreateRecoverySessionRequest().setHost("bmr-hyp")));
        // The vids name objects the server does not hold; creating the session still succeeds, and
        // the failure only shows once the recovery runs.
        String uuid = ProgramInside.system(() -> service.createRecoverySession(new CreateRecoverySessionRequest().setHost("bmr-hyp")
                .setIpAddress("10.0.9.9").setBackupObjectVid("BACKUP_OBJECT-999999").setSavepointVid("SAVEPOINT-999999"))).getSessionUuid();
        // A recovery without a disk mapping is refused, and so is one for an unknown session uuid
        // even when it has a mapping.
        assertThrows(BareMetalRecoveryServiceException.class, () -> service.recover(new StartRecoverRequest().setSessionUuid(uuid)));
        assertThrows(BareMetalRecoveryServiceException.class, () -> service.recover(new StartRecoverRequest().setSessionUuid("no-such-session")
                .setDisksMapping(Map.of("disk0", "/dev/sda"))));

        // The recovery of the unknown backup runs to FAILED and still records a last event.
        RecoveryInfo info = recover(service, uuid);
        assertEquals(RecoveryInfo.STATE.FAILED, info.getState());
        assertNotNull(info.getLastEvent());
        service.removeRecoverySession(uuid);
        // After removal, checkRecoverySession returns null for the uuid.
        assertNull(service.checkRecoverySession(uuid));
    }

    /** A physical backup a run left in an emulated repository is recovered to the disks of the booted machine. */
    @Test
    void recoversPhysicalBackupToBootedMachine() throws Exception {
        String name = "bmr-" + System.nanoTime();
        BackupObject bo = backupInRepository(name);
        // backupInRepository writes exactly one savepoint, so the first one is the one to recover.
        Savepoint sp = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getSavepoints(bo)).get(0);

        BareMetalRecoveryService service = ProgramInside.bean(BareMetalRecoveryService.class);
        // TransporterHostInfo gives the address and port of the booted machine's transporter and
        // names it after the booted host.
        String uuid = ProgramInside.system(() -> service.createRecoverySession(new CreateRecoverySessionRequest().setHost(name + "-booted")
                .setIpAddress("10.0.9.10").setBackupObjectVid(InventoryTypeService.toVid(bo)).setSavepointVid(InventoryTypeService.toVid(sp))
                .setTransporterHostInfo(new TransporterHostInfo("10.0.9.10", 9446).setName(name + "-booted")))).getSessionUuid();
        RecoveryInfo info = recover(service, uuid);
        assertEquals(RecoveryInfo.STATE.SUCCEEDED, info.getState());
        // The last event of a finished recovery is a BmrCompletedEvent whose status reports
        // completion.
        assertEquals(PhysicalConstants.OPERATION_STATUS.COMPLETED, ((BmrCompletedEvent) info.getLastEvent()).getStatus());
        service.removeRecoverySession(uuid);
    }

    /** A physical backup left in an emulated repository of a transporter named after the given name. */
    private static BackupObject backupInRepository(String name) throws Exception {
        // This temporary folder becomes the repository path, where the emulator reads and writes
        // the repository metadata.
        File folder = Files.createTempDirectory(name).toFile();
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        BackupRepository br = ProgramInside.system(() -> {
            // The transporter's host is name + ".emu", which is also the emulator folder the
            // offline test marks.
            TransporterHost th = ProgramInside.bean(ManagePhysicalTransporterOperation.class).add((AddPhysicalTransporterRequest)
                    new AddPhysicalTransporterRequest().setName(name).setHost(name + ".emu").setPort(9446).setLocal(false).setLoadFactor(6))
                    .getTransporterHost();
            // The transporter is discovered before a repository is created on it.
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(th));
            CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                    .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                    .setCompression(Storage.COMPRESSION.FAST).setDeduplication(true).setEncryption(false);
            request.setTransporterId(th.getId()).setName(name).setType(BackupRepository.TYPE.LOCAL).setPath(folder.getPath())
                    .setPreventModification(false);
            BackupRepository created = ProgramInside.bean(BackupService.class).create(request);
            ProgramInside.bean(BackupService.class).attach(new AttachBackupRepositoryRequest().setBr(created));
            return created;
        });
        // The emulator is built directly and is used here only to read and rewrite the metadata in
        // the repository folder.
        UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
        // The same uuid, type and path as the stored repository make the emulator address the
        // repository just created.
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setType("LOCAL").setPath(folder.getPath());
        BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
        PhysicalPluginBackupObject pbo = new PhysicalPluginBackupObject();
        pbo.setUuid(UUID.randomUUID().toString());
        pbo.setName(name + "-pc");
        pbo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        // The savepoint's source identifier is built from the name, so each test's backup stays
        // distinct.
        PhysicalPluginSavepoint psp = new PhysicalPluginSavepoint().setSourceIdentifier("bios-" + name);
        // One full savepoint, named after the object and created now, with a consumed size of
        // 1000.
        psp.setUuid(UUID.randomUUID().toString()).setName(pbo.getName()).setCreated(DateTime.now())
                .setType(RepositoryConstants.SAVEPOINT_TYPE.FULL).setConsumedSize(1000L);
        pbo.getSavepoints().add(psp);
        metadata.addOrUpdateObject(pbo);
        // updateRepo writes the changed metadata back into the folder, and the test stops if that
        // fails.
        assertTrue(emulator.updateRepo(pbr, metadata).isSuccess());
        return ProgramInside.system(() -> {
            // Discovering the repository imports the object written above; the repository is
            // re-read by id for its current state, and the first object it holds is the only one.
            ProgramInside.bean(BackupService.class).discover(new DiscoverBackupRepositoryRequest().setBr(gr.get(BackupRepository.class, br.getId())));
            return ProgramInside.bean(BackupObjectService.class).getByRepository(gr.get(BackupRepository.class, br.getId())).get(0);
        });
    }

    /** A recovery whose source transporter does not answer ends failed and leaves its recovery point unlocked. */
    @Test
    void offlineSourceTransporterFailsAndLeavesRecoveryPointUnlocked() throws Exception {
        String name = "bmr-" + System.nanoTime();
        BackupObject bo = backupInRepository(name);
        Savepoint sp = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getSavepoints(bo)).get(0);
        // An OFFLINE_FILE in the source transporter's emulator folder makes that transporter stop
        // answering.
        Files.createFile(new File(TransporterServiceEmulator.getTransporterEmulatorFolder(name + ".emu"), TransporterServiceEmulator.OFFLINE_FILE).toPath());

        BareMetalRecoveryService service = ProgramInside.bean(BareMetalRecoveryService.class);
        String uuid = ProgramInside.system(() -> service.createRecoverySession(new CreateRecoverySessionRequest().setHost(name + "-booted")
                .setIpAddress("10.0.9.11").setBackupObjectVid(InventoryTypeService.toVid(bo)).setSavepointVid(InventoryTypeService.toVid(sp))
                .setTransporterHostInfo(new TransporterHostInfo("10.0.9.11", 9446).setName(name + "-booted")))).getSessionUuid();
        assertEquals(RecoveryInfo.STATE.FAILED, recover(service, uuid).getState());
        // The lock on the recovery point is released even though the recovery failed.
        assertFalse(ProgramInside.bean(LockService.class).isLocked(sp));
        service.removeRecoverySession(uuid);
    }

    /** A recovery that fails after its transporter load was granted (no booted machine's transporter given) leaves its recovery point unlocked. */
    @Test
    void failureAfterLoadLeavesRecoveryPointUnlocked() throws Exception {
        String name = "bmr-" + System.nanoTime();
        BackupObject bo = backupInRepository(name);
        Savepoint sp = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getSavepoints(bo)).get(0);

        BareMetalRecoveryService service = ProgramInside.bean(BareMetalRecoveryService.class);
        // No TransporterHostInfo is set, so the recovery fails after the transporter load was
        // granted.
        String uuid = ProgramInside.system(() -> service.createRecoverySession(new CreateRecoverySessionRequest().setHost(name + "-booted")
                .setIpAddress("10.0.9.12").setBackupObjectVid(InventoryTypeService.toVid(bo)).setSavepointVid(InventoryTypeService.toVid(sp)))).getSessionUuid();
        assertEquals(RecoveryInfo.STATE.FAILED, recover(service, uuid).getState());
        assertFalse(ProgramInside.bean(LockService.class).isLocked(sp));
        service.removeRecoverySession(uuid);
    }

    /** The recovery ISO is fetched from the link the update information names: the call-home stand-in's placeholder image. */
    @Test
    void downloadsRecoveryIsoFromUpdateInformation() throws Exception {
        Path folder = Files.createTempDirectory("callhome");
        int port;
        // Binding port 0 picks a free port; the socket closes at the end of the try block, before
        // the call-home server binds that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The call-home server listens on that port and serves files from the temporary folder.
        standins.callhome.CallHomeStandInServer.main(new String[] {String.valueOf(port), folder.toString()});
        SettingsService settings = ProgramInside.bean(SettingsService.class);
        try {
            ProgramInside.system(() -> {
                // The update check URL points at the local server, so prepareImage fetches the ISO
                // from the link its update information names.
                settings.setValue("system.update.check.url", "http://127.0.0.1:" + port + "/update-check");
                return null;
            });
            File iso = ProgramInside.system(() -> ProgramInside.bean(PatchBmrImageOperation.class).prepareImage());
            // The prepared image must match bmr-placeholder.iso in the served folder byte for
            // byte.
            assertArrayEquals(Files.readAllBytes(folder.resolve("bmr-placeholder.iso")), Files.readAllBytes(iso.toPath()));
        } finally {
            ProgramInside.system(() -> {
                // The URL is reset in finally, so later tests do not reach the local server.
                settings.setValue("system.update.check.url", null);
                return null;
            });
        }
    }

    /** Starts the recovery of the session with one disk mapped and waits for its end. */
    private static RecoveryInfo recover(BareMetalRecoveryService service, String uuid) throws Exception {
        ProgramInside.system(() -> {
            // One disk is mapped, disk0 to /dev/sda, which the service requires before it starts a
            // recovery.
            service.recover(new StartRecoverRequest().setSessionUuid(uuid).setDisksMapping(Map.of("disk0", "/dev/sda")));
            return null;
        });
        RecoveryInfo info = service.checkRecoverySession(uuid);
        // The loop polls every 100 ms while the state is RUNNING and stops after 20 seconds; on
        // timeout the last info is returned still RUNNING, and the caller's state assertion fails.
        for (long end = System.currentTimeMillis() + 20_000; info.getState() == RecoveryInfo.STATE.RUNNING
                && System.currentTimeMillis() < end; Thread.sleep(100)) {
            info = service.checkRecoverySession(uuid);
        }
        return info;
    }
}
