/*
 * Drives the backup service's repository jobs inside a running program, each step run through
 * ProgramInside.system and each service fetched with ProgramInside.bean. One emulated transporter
 * is added on first use and shared; every test makes its own local repositories in temporary
 * folders through it with create, which stores and then attaches them. Backups are planted by
 * writing the universal repository emulator's metadata in the repository's folder and refreshing
 * the repository, and the same metadata is read back to see what the program changed on the
 * storage. Entities are read again by id after each step, and the assertions are made on those
 * fresh copies.
 */
package com.company.product.services.backup.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.repository.model.SelfBackupPluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.api.services.backup.dto.BackupObjectDto;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.exportbackup.dto.ExportBackupRequestDto;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.services.util.schedule.core.PlatformBackgroundServicesTest;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.hypervisors.physical.transporter.core.call.AddPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.activity.core.integration.repository.model.ActivityFederatedBackupRepoMigration;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.BulkSavepointRetentionRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateFederatedBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.MigrateFederatedRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveBackupObjectRequest;
import com.company.product.services.backup.core.call.RemoveBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.call.SavepointRetentionResult;
import com.company.product.services.backup.core.call.StartBackupObjectVerificationRequest;
import com.company.product.services.backup.core.call.StartMaintenanceRequest;
import com.company.product.services.backup.core.call.UpdateBackupRepositoryRequest;
import com.company.product.services.backup.core.call.UpdateSavepointInfoRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.core.operation.RunRepositoryMaintenanceOperation;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.backup.core.model.RepositoryImportSessionContext;
import com.company.product.services.backup.facade.BackupFacade;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.execution.RepositoryMaintenanceExecutionService;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.exportbackup.ExportBackupConstants;
import com.company.product.services.exportbackup.core.ExportBackupService;
import com.company.product.services.exportbackup.core.ExportBackupServiceException;
import com.company.product.services.exportbackup.core.call.ExportSourceRequest;
import com.company.product.services.exportbackup.core.call.ExportToCifsRequest;
import com.company.product.services.exportbackup.core.call.ExportToLocalRequest;
import com.company.product.services.exportbackup.facade.ExportBackupFacade;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.call.CreateSavepointRequest;
import com.company.product.services.job.run.processing.service.federated.FederatedRepositoryMemberSelectorService;
import com.company.product.services.job.run.processing.service.federated.SelectFederatedRepositoryResponse;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.KillExpiredSavepointService;
import com.company.product.services.savepoint.core.operations.KillNonDestroyedSavepointsOperation;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupService;
import com.company.product.services.selfbackup.core.call.StartBackupSystemRequest;
import com.company.product.services.selfbackup.core.dto.SelfBackupState;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.ui.api.filter.DataFilter;
import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.utils.CollectionUtils;

/**
 * The repository jobs behind the licence check that refuses creating a repository (the console offers no transporter
 * unlicensed either): an emulated transporter is added, and local repositories are created through it in temporary
 * folders, as the backup facade's create hands them to the backup service. Backups are put in a repository as a backup
 * run leaves them in the emulated repository's metadata, and read by a refresh.
 */
class BackupRepositoryJobsTest {

    /**
     * Made on first use and shared by every test of the class, so all their repositories sit on
     * the same transporter.
     */
    private static TransporterHost transporter;

    /**
     * Synchronized so tests running at once add one transporter, not several; the nanoTime suffix
     * keeps its name apart from transporters of earlier runs in the same program.
     */
    private static synchronized TransporterHost transporter() throws Exception {
        if (transporter == null) {
            transporter = transporter("brj-" + System.nanoTime());
        }
        return transporter;
    }

    private static TransporterHost transporter(String name) throws Exception {
        return ProgramInside.system(() -> {
            // Adds a non-local physical transporter at "<name>.emu" on port 9446 with load factor
            // 6.
            TransporterHost th = ProgramInside.bean(ManagePhysicalTransporterOperation.class).add((AddPhysicalTransporterRequest)
                    new AddPhysicalTransporterRequest().setName(name).setHost(name + ".emu").setPort(9446).setLocal(false).setLoadFactor(6))
                    .getTransporterHost();
            // Discovery runs before the transporter is read again by id, so the result carries the
            // state discovery left.
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(th));
            return ProgramInside.bean(GenericResolver.class).get(TransporterHost.class, th.getId());
        });
    }

    /** As the facade's create: the repository is stored, then attached (here in the caller's thread). */
    private static BackupRepository create(String name, Long transporterId, File folder) throws Exception {
        return create(name, transporterId, folder, null);
    }

    private static BackupRepository create(String name, Long transporterId, File folder, MaintenanceInfo maintenance) throws Exception {
        return ProgramInside.system(() -> {
            // A forever-incremental repository with fast compression and deduplication,
            // unencrypted and not protected from modification.
            CreateBackupRepositoryRequest request = new CreateBackupRepositoryRequest()
                    .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                    .setCompression(Storage.COMPRESSION.FAST).setDeduplication(true).setEncryption(false);
            // A null folder gives a null path, and a null maintenance info is passed on as is.
            request.setTransporterId(transporterId).setName(name).setType(BackupRepository.TYPE.LOCAL)
                    .setPath(folder == null ? null : folder.getPath()).setPreventModification(false).setMaintenanceInfo(maintenance);
            // The store and the attach are separate calls; if the attach throws, the stored
            // repository remains, which the REPO_EXIST case relies on when it finds it by name.
            BackupRepository br = ProgramInside.bean(BackupService.class).create(request);
            ProgramInside.bean(BackupService.class).attach(new AttachBackupRepositoryRequest().setBr(br));
            // Read again so the attached flag and state set by the attach are visible.
            return reload(br);
        });
    }

    /**
     * The tests take a null result as proof that the repository was removed.
     */
    private static BackupRepository reload(BackupRepository br) throws Exception {
        return ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).get(BackupRepository.class, br.getId()));
    }

    /**
     * A local repository is created, detached, edited, attached, refreshed, removed without its data,
     * added again as an existing repository and finally removed with its data.
     */
    @Test
    void createsDetachesAttachesRefreshesRemovesAndOpensALocalRepository() throws Exception {
        // nanoTime makes the name, the folder prefix and the "-renamed", "-over", "-again", "-dup"
        // and "-none" variants unique to this run.
        String name = "brj-" + System.nanoTime();
        TransporterHost th = transporter();
        // The shared transporter is expected at STATUS.NONE after its discovery.
        assertEquals(com.company.product.services.transporter.transporterHost.model.StateInfo.STATUS.NONE, th.getStateInfo().getStatus());
        BackupService service = ProgramInside.bean(BackupService.class);
        // A new empty folder; the repository puts its data in a "repository" folder inside it.
        File folder = Files.createTempDirectory(name).toFile();

        BackupRepository br = create(name, th.getId(), folder);
        assertTrue(br.getStateInfo().getAttached());
        assertEquals(Stateful.STATE.OK, br.getStateInfo().getState());
        assertFalse(br.getStateInfo().getChangeStatus().hasChanges());
        // it works behind the check, and shows as unlicensed, as the program runs without a licence
        assertFalse(br.getStateInfo().getLicensed());
        // repository.txt marks the data folder as a repository, which later makes a create over
        // the same folder fail.
        File data = new File(folder, "repository");
        assertTrue(new File(data, "repository.txt").isFile());
        // Kept to prove that the repository opened later from the same folder is the same one.
        String uuid = br.getUuid();

        ProgramInside.system(() -> {
            // A user detach writes detached.txt into the data folder; the attach below removes it
            // again.
            service.detach((DetachBackupRepositoryRequest) new DetachBackupRepositoryRequest().setDetachReason(StateInfo.DETACH_REASON.USER).setBr(br));
            return null;
        });
        assertFalse(reload(br).getStateInfo().getAttached());
        assertTrue(new File(data, "detached.txt").isFile());
        // an edit waits for the next attach
        ProgramInside.system(() -> {
            UpdateBackupRepositoryRequest edit = new UpdateBackupRepositoryRequest().setId(br.getId());
            edit.setTransporterId(th.getId()).setName(name + "-renamed").setDescription("edited").setType(BackupRepository.TYPE.LOCAL)
                    .setPath(folder.getPath());
            // While detached the edit is only recorded as CHANGE_PENDING; the attach applies it
            // and the refresh follows, after which name and description are the edited ones and no
            // change is pending.
            assertEquals(StateInfo.CHANGE_STATUS.CHANGE_PENDING, service.update(edit).getStateInfo().getChangeStatus());
            service.attach(new AttachBackupRepositoryRequest().setBr(reload(br)));
            service.discover(new DiscoverBackupRepositoryRequest().setBr(reload(br)));
            return null;
        });
        BackupRepository edited = reload(br);
        assertTrue(edited.getStateInfo().getAttached());
        assertEquals(name + "-renamed", edited.getName());
        assertEquals("edited", edited.getDescription());
        assertFalse(edited.getStateInfo().getChangeStatus().hasChanges());
        assertFalse(new File(data, "detached.txt").exists());

        // removed without destroying: the data stays and is added again as an existing repository
        ProgramInside.system(() -> {
            // With destroy false only the program's record goes; repository.txt stays on disk.
            service.remove(new RemoveBackupRepositoryRequest().setBackupRepository(reload(br)).setDestroy(false));
            return null;
        });
        assertNull(reload(br));
        assertTrue(new File(data, "repository.txt").isFile());
        // a new repository is not created over the data of another: the transporter refuses, it stays unattached
        Exception exists = assertThrows(Exception.class, () -> create(name + "-over", th.getId(), folder));
        // String.valueOf keeps a null message from throwing inside the check.
        assertTrue(String.valueOf(exists.getMessage()).contains("REPO_EXIST"), exists.toString());
        // The refused create still left a stored repository, found here by name: never attached
        // and with its create pending; Boolean.TRUE.equals also passes when attached is null.
        BackupRepository over = ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class)
                .getSingleByAttribute(BackupRepository.class, null, "name", name + "-over"));
        assertFalse(Boolean.TRUE.equals(over.getStateInfo().getAttached()));
        assertTrue(over.getStateInfo().getChangeStatus().createIsPending());
        ProgramInside.system(() -> {
            // This remove sets no destroy flag, and the earlier repository's data is still there
            // afterwards.
            service.remove(new RemoveBackupRepositoryRequest().setBackupRepository(over));
            return null;
        });
        assertTrue(new File(data, "repository.txt").isFile());

        // Built as the console's form for an existing repository and turned into an open request
        // by the facade; the open leaves an import pending until the attach.
        BackupRepositoryDto dto = new BackupRepositoryDto().setName(name + "-again").setType(BackupRepositoryDto.TYPE.LOCAL)
                .setTransporterId(th.getId()).setPath(folder.getPath());
        BackupRepository opened = ProgramInside.system(() -> {
            BackupRepository o = service.open(ProgramInside.bean(BackupFacade.class).toOpenRequest(dto));
            assertTrue(o.getStateInfo().getChangeStatus().importIsPending());
            service.attach(new AttachBackupRepositoryRequest().setBr(o));
            return reload(o);
        });
        // The same uuid shows the data was opened, not made new.
        assertEquals(uuid, opened.getUuid());
        assertTrue(opened.getStateInfo().getAttached());

        // a second repository may not use the path of a known one, nor be made without a transporter
        Exception duplicate = assertThrows(Exception.class, () -> create(name + "-dup", th.getId(), folder));
        assertTrue(String.valueOf(duplicate.getCause()).contains("DuplicateRepositoryException"), duplicate.toString());
        // A fresh folder leaves the missing transporter id as the only fault, reported as "Error
        // empty value".
        Exception none = assertThrows(Exception.class, () -> create(name + "-none", null, Files.createTempDirectory(name).toFile()));
        assertTrue(String.valueOf(none.getMessage()).contains("Error empty value"), none.toString());

        ProgramInside.system(() -> {
            // destroy true removes the data folder as well as the record.
            service.remove(new RemoveBackupRepositoryRequest().setBackupRepository(opened).setDestroy(true));
            return null;
        });
        assertNull(reload(opened));
        assertFalse(data.exists());
    }

    /** Backups as a backup run leaves them in the emulated repository: one VMware backup with a recovery point a day. */
    private static String seed(BackupRepository br, File folder, int days) throws Exception {
        // With null arguments the emulator is used only to read and write the metadata kept in the
        // repository's folder.
        UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
        // Same uuid, LOCAL type and path as the repository, so the metadata read and written is
        // the one in its folder.
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setType("LOCAL").setPath(folder.getPath());
        BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
        VmwarePluginBackupObject bo = new VmwarePluginBackupObject();
        bo.setUuid(UUID.randomUUID().toString());
        bo.setName(br.getName() + "-vm");
        bo.setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        String previous = null;
        // d counts down, so creation times rise and previous holds the point made a day earlier;
        // the first point has none. With days 3 the points are made 3, 2 and 1 days ago with
        // consumed sizes 3000, 2000 and 1000.
        for (int d = days; d > 0; d--) {
            VmwarePluginSavepoint sp = new VmwarePluginSavepoint().setVmIdentifier("vm-1");
            sp.setUuid(UUID.randomUUID().toString()).setName(bo.getName()).setCreated(DateTime.now().minusDays(d))
                    .setType(RepositoryConstants.SAVEPOINT_TYPE.FULL).setPreviousSavepointUuid(previous).setConsumedSize(1000L * d);
            previous = sp.getUuid();
            bo.getSavepoints().add(sp);
        }
        metadata.addOrUpdateObject(bo);
        // The write must succeed before the refresh, or the refresh would read the old metadata.
        assertTrue(emulator.updateRepo(pbr, metadata).isSuccess());
        ProgramInside.system(() -> {
            // The refresh is what makes the program's database list the planted backup and its
            // points.
            ProgramInside.bean(BackupService.class).discover(new DiscoverBackupRepositoryRequest().setBr(reload(br)));
            return null;
        });
        return bo.getUuid();
    }

    private static List<Savepoint> savepoints(BackupObject bo) throws Exception {
        return ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getSavepoints(bo));
    }

    /**
     * Reads the recovery point uuids straight from the repository's metadata, apart from the
     * program's database; the backup must still be in it.
     */
    private static Set<String> savepointsInRepository(BackupRepository br, File folder, String boUuid) {
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setType("LOCAL").setPath(folder.getPath());
        return new UniversalRepositoryServiceEmulator(null, null, null).getMetadata(pbr).getOne().getMap().get(boUuid)
                .getSavepoints().stream().map(sp -> ((AbstractPluginSavepoint) sp).getUuid()).collect(Collectors.toSet());
    }

    /**
     * The backups a run left in the repository are read by a refresh, a recovery point gets a new
     * retention, the retention daemon's task removes the expired one (from the database and the repository), a
     * recovery point removed by hand while the storage is out of reach is destroyed later by the daemon's second task,
     * and the backup is removed by hand.
     */
    @Test
    void browsesChangesRetentionAndRemovesRecoveryPoints() throws Exception {
        String name = "brs-" + System.nanoTime();
        File folder = Files.createTempDirectory(name).toFile();
        BackupRepository br = create(name, transporter().getId(), folder);
        String boUuid = seed(br, folder, 3);
        BackupService service = ProgramInside.bean(BackupService.class);

        // seed made one backup, so the first is the only one.
        BackupObject bo = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getByRepository(reload(br)).get(0));
        assertEquals(boUuid, bo.getUuid());
        List<Savepoint> sps = savepoints(bo);
        assertEquals(3, sps.size());
        // as the console lists them
        BackupFacade facade = ProgramInside.bean(BackupFacade.class);
        // LIKE on the name plus "%" matches only this test's backup, named "<repository>-vm",
        // sorted by name.
        ListRequest byName = new ListRequest().setFilter(new DataFilter().setSort("NAME").setCriteria(new ArrayList<>(List.of(
                new DataFilterCriterion().setName("NAME").setType(DataFilterCriterion.TYPE.LIKE).setValue(name + "%")))));
        List<BackupObjectDto> listed = ProgramInside.system(() -> facade.getBackupObjects(byName).getItems());
        assertEquals(1, listed.size());
        // The backup count, attached flag and transporter name are read as the console's
        // repository view gives them.
        BackupRepositoryDto shown = ProgramInside.system(() -> facade.getBackupRepository(br.getId()));
        assertEquals(1, shown.getBackupCount());
        assertEquals(Boolean.TRUE, shown.getAttached());
        assertEquals(transporter().getName(), shown.getTransporterName());
        // toVid turns the backup into the id the console addresses it by; the three seeded points
        // are listed.
        List<SavepointDto> listedSavepoints = ProgramInside.system(() -> facade.getSavepoints(InventoryTypeService.toVid(bo)));
        assertEquals(3, listedSavepoints.size());

        // the oldest expires an hour ago, the newest is kept forever
        Savepoint oldest = sps.stream().min(Comparator.comparing(Savepoint::getCreated)).get();
        // Picked by creation time, so oldest is the point made three days ago and newest the one
        // made a day ago.
        Savepoint newest = sps.stream().max(Comparator.comparing(Savepoint::getCreated)).get();
        ProgramInside.system(() -> {
            // PROTECT_UNTIL with an expiry an hour ago makes the oldest point expired as of now.
            service.updateSavepointInfo(new UpdateSavepointInfoRequest().setSavepointId(oldest.getId())
                    .setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL).setExpired(DateTime.now().minusHours(1)).setDescription("old"));
            return null;
        });
        // several at once, as the console's bulk retention change: a recovery point that is not there is skipped
        SavepointRetentionResult bulk = ProgramInside.system(() -> service.applyBulkSavepointRetention(new BulkSavepointRetentionRequest()
                .setSavepointIds(List.of(newest.getId(), -1L)).setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER)));
        // -1 matches no recovery point, so it is skipped while the newest is updated and set to
        // KEEP_FOREVER.
        assertEquals(List.of(newest.getId()), bulk.getUpdated());
        assertEquals(List.of(-1L), bulk.getSkipped());
        Savepoint kept = ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).get(Savepoint.class, newest.getId()));
        assertEquals(Savepoint.PROTECTED_POLICY.KEEP_FOREVER, kept.getProtectedPolicy());
        // A single update, unlike the bulk one, throws on an unknown id, with the message "No
        // item".
        Exception missing = assertThrows(Exception.class, () -> ProgramInside.system(() -> {
            service.updateSavepointInfo(new UpdateSavepointInfoRequest().setSavepointId(-1L).setDescription("x"));
            return null;
        }));
        assertEquals("No item", missing.getMessage());

        // the retention daemon's task, scheduled for the tenant: it removes nothing while the setting turns it off,
        // then the expired one
        assertTrue(ProgramInside.bean(TaskExecutorService.class).collectSupportData().getScheduledTasks()
                .contains("0|" + Lang.get("services.savepoint.removal.expired.savepoints.schedule.name", "0")));
        // The retention task was listed under tenant "0" as "0|" followed by its localized name;
        // the settings bean is taken by its bean name.
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        String disabled = "system.repository.disable.expired.savepoint.background.removal";
        // The finally puts the setting back even if the run throws, so the run below and other
        // tests see removal turned on.
        ProgramInside.system(() -> {
            settings.setValue(disabled, "true");
            try {
                ProgramInside.bean(KillExpiredSavepointService.class).killExpiredSavepoints();
            } finally {
                settings.setValue(disabled, "false");
            }
            return null;
        });
        // With the setting true nothing was removed; the next run removes only the expired oldest
        // point.
        assertEquals(3, savepoints(bo).size());
        ProgramInside.system(() -> {
            ProgramInside.bean(KillExpiredSavepointService.class).killExpiredSavepoints();
            return null;
        });
        assertEquals(2, savepoints(bo).size());
        assertFalse(savepoints(bo).stream().anyMatch(sp -> sp.getId().equals(oldest.getId())));
        // The expired point is gone from the repository's metadata too, not only from the
        // database.
        assertFalse(savepointsInRepository(br, folder, boUuid).contains(oldest.getUuid()));

        // removed by hand while the storage is out of reach: the recovery point is left marked removed, and the
        // daemon's second task destroys it once the storage is back
        Savepoint middle = savepoints(bo).stream().filter(sp -> !sp.getId().equals(newest.getId())).findFirst().get();
        // The point that is not the newest is the middle one. A detached.txt in the data folder
        // makes the emulated storage out of reach; the path is kept to delete it later.
        Path unreachable = Files.writeString(folder.toPath().resolve("repository").resolve("detached.txt"), "out of reach");
        RemoveSavepointsResponse refused = ProgramInside.system(() -> service.removeBackupObjectSavepoints(
                new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.MANUALLY).setBo(bo).setSpList(CollectionUtils.arl(middle))));
        // Nothing is reported removed, yet the point is left in the REMOVED state for the daemon's
        // second task.
        assertTrue(refused.getRemovedUuids() == null || refused.getRemovedUuids().isEmpty(), String.valueOf(refused.getRemovedUuids()));
        assertEquals(Savepoint.REMOVAL_STATE.REMOVED, ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class)
                .get(Savepoint.class, middle.getId())).getRemovalState());
        // Removing the marker brings the storage back, so the run below can destroy the point;
        // then only the newest remains in both the database and the metadata.
        Files.delete(unreachable);
        ProgramInside.system(() -> {
            ProgramInside.bean(KillNonDestroyedSavepointsOperation.class).run();
            return null;
        });
        assertEquals(1, savepoints(bo).size());
        assertEquals(Set.of(newest.getUuid()), savepointsInRepository(br, folder, boUuid));
        // removed by hand: the backup
        ProgramInside.system(() -> {
            // Removing the backup by hand leaves the repository with no backups.
            service.removeBackupObject(new RemoveBackupObjectRequest(BackupObject.REMOVE_ACTION.MANUALLY).setBo(bo));
            return null;
        });
        assertTrue(ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getByRepository(reload(br))).isEmpty());
    }

    /**
     * One recovery point is lost from the repository; verifying the backup marks the others verified and the
     * lost one not found; a maintenance run that verifies the repository finishes and is recorded; the self-healing
     * schedule is registered and its run heals the repository; a repository the user detached is left alone.
     */
    @Test
    void verifiesABackupAndRunsMaintenance() throws Exception {
        String name = "brm-" + System.nanoTime();
        File folder = Files.createTempDirectory(name).toFile();
        // Self-healing is set on a daily periodic schedule named after the repository, which the
        // attach registers.
        BackupRepository br = create(name, transporter().getId(), folder, new MaintenanceInfo().setSelfHeal(true)
                .setUseSelfHealSchedule(true).setSelfHealSchedule(Schedule.createPeriodical(name, ScheduleConstants.EveryType.DAY, 1)));
        String boUuid = seed(br, folder, 2);
        BackupService service = ProgramInside.bean(BackupService.class);
        BackupObject bo = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getByRepository(reload(br)).get(0));
        // Any point will do; only its id and uuid are used.
        Savepoint lost = savepoints(bo).get(0);

        UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setType("LOCAL").setPath(folder.getPath());
        BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
        // The point is taken out of the repository's metadata only, so the database still lists
        // it.
        metadata.getMap().get(boUuid).getSavepoints().removeIf(sp -> ((AbstractPluginSavepoint) sp).getUuid().equals(lost.getUuid()));
        emulator.updateRepo(pbr, metadata);

        // The check must allow the verification before it is started.
        assertTrue(ProgramInside.system(() -> service.canStartBackupObjectVerification(bo)).isCanProceed());
        ProgramInside.system(() -> {
            service.startBackupObjectVerification(new StartBackupObjectVerificationRequest().setBo(bo));
            return null;
        });
        // Every point the database still holds is checked: the lost one is NOT_FOUND, the other
        // VERIFIED.
        for (Savepoint sp : savepoints(bo)) {
            assertEquals(sp.getId().equals(lost.getId()) ? Savepoint.CHECK_STATE.NOT_FOUND : Savepoint.CHECK_STATE.VERIFIED, sp.getCheckState());
        }

        // A verification-only run started by the user; it is recorded as a BACKUP_VERIFICATION
        // execution.
        ProgramInside.system(() -> {
            service.startMaintenance((StartMaintenanceRequest) new StartMaintenanceRequest().setBr(reload(br)).setSelfHealing(false)
                    .setSpaceReclaim(false).setVerifyBackups(true).setInterruptSpaceReclaim(false).setInitiator(AbstractRequest.INITIATOR.USER));
            return null;
        });
        MaintenanceExecution execution = ProgramInside.system(() -> ProgramInside.bean(RepositoryMaintenanceExecutionService.class)
                .getRecentExecution(reload(br), MaintenanceExecution.TYPE.BACKUP_VERIFICATION));
        assertEquals(MaintenanceExecution.STATE.SUCCEEDED, execution.getState());
        // The lost point does not change the repository's state, and it stays attached.
        assertEquals(Stateful.STATE.OK, reload(br).getStateInfo().getState());
        assertTrue(reload(br).getStateInfo().getAttached());

        // the self-healing schedule is registered with the attach, and again when the program starts (schedules live in
        // memory); its run heals the repository
        ScheduleService schedules = ProgramInside.bean(ScheduleService.class);
        // The schedule name is built from the repository id, for example
        // "backup-repository-42-self_heal".
        String selfHeal = "backup-repository-" + br.getId() + "-self_heal";
        assertNotNull(schedules.get(selfHeal));
        ProgramInside.system(() -> {
            // Removing the schedule and then calling the enable handler for tenant "0" with a
            // STARTUP reason shows it is registered again as at program start.
            schedules.remove(selfHeal);
            ProgramInside.bean(BackupRepositoryEventHandlingService.class).tenantAfterEnable(
                    new TenantLifecycleRequest("0", null, MultitenancyConstants.STATE_CHANGE_REASON.STARTUP, null));
            return null;
        });
        assertNotNull(schedules.get(selfHeal));
        ProgramInside.system(() -> {
            // The scheduled self-heal is run directly rather than waited for, and its execution is
            // recorded as SELF_HEAL.
            ProgramInside.bean(RunRepositoryMaintenanceOperation.class).runScheduledMaintenance(reload(br), BackupService.REPO_ACTION.SELF_HEAL, null);
            return null;
        });
        assertEquals(MaintenanceExecution.STATE.SUCCEEDED, ProgramInside.system(() -> ProgramInside.bean(RepositoryMaintenanceExecutionService.class)
                .getRecentExecution(reload(br), MaintenanceExecution.TYPE.SELF_HEAL)).getState());

        // a repository the user detached is left alone: no maintenance runs, it stays detached
        ProgramInside.system(() -> {
            // After the user detach the self-healing start adds no execution: the repository holds
            // exactly two, the verification and the scheduled self-heal, and stays detached.
            service.detach((DetachBackupRepositoryRequest) new DetachBackupRepositoryRequest().setDetachReason(StateInfo.DETACH_REASON.USER).setBr(reload(br)));
            service.startMaintenance((StartMaintenanceRequest) new StartMaintenanceRequest().setBr(reload(br)).setSelfHealing(true)
                    .setSpaceReclaim(false).setVerifyBackups(false).setInterruptSpaceReclaim(false).setInitiator(AbstractRequest.INITIATOR.USER));
            return null;
        });
        assertEquals(MaintenanceExecution.STATE.SUCCEEDED, ProgramInside.system(() -> ProgramInside.bean(RepositoryMaintenanceExecutionService.class)
                .getRecentExecution(reload(br), MaintenanceExecution.TYPE.SELF_HEAL)).getState());
        assertEquals(2, ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class)
                .getMultipleByAttribute(MaintenanceExecution.class, null, "repository", reload(br))).size());
        assertFalse(reload(br).getStateInfo().getAttached());
    }

    /** A backup's lost recovery point, found missing by a verification, is removed by hand: no count of missing ones is left. */
    @Test
    void removingTheLostRecoveryPointClearsTheNotFoundCount() throws Exception {
        String name = "brl-" + System.nanoTime();
        File folder = Files.createTempDirectory(name).toFile();
        BackupRepository br = create(name, transporter().getId(), folder);
        String boUuid = seed(br, folder, 1);
        BackupObject bo = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getByRepository(reload(br)).get(0));
        UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setType("LOCAL").setPath(folder.getPath());
        BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
        // Clearing the backup's points in the metadata makes its single seeded point missing from
        // the storage.
        metadata.getMap().get(boUuid).getSavepoints().clear();
        emulator.updateRepo(pbr, metadata);
        BackupService service = ProgramInside.bean(BackupService.class);
        ProgramInside.system(() -> {
            service.startBackupObjectVerification(new StartBackupObjectVerificationRequest().setBo(bo));
            return null;
        });
        // The verification counts the one missing point in the backup's stats.
        assertEquals(1, notFoundCount(bo));
        List<Savepoint> lost = savepoints(bo);
        // Removing the lost points by hand empties the backup and sets the count back to 0.
        ProgramInside.system(() -> service.removeBackupObjectSavepoints(
                new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.MANUALLY).setBo(bo).setSpList(lost)));
        assertTrue(savepoints(bo).isEmpty());
        assertEquals(0, notFoundCount(bo));
    }

    /** A recovery point a refresh missed is found again by the next refresh that reads it in the repository. */
    @Test
    void aRecoveryPointBackInTheRepositoryIsFoundAgain() throws Exception {
        String name = "brf-" + System.nanoTime();
        File folder = Files.createTempDirectory(name).toFile();
        BackupRepository br = create(name, transporter().getId(), folder);
        String boUuid = seed(br, folder, 2);
        BackupObject bo = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getByRepository(reload(br)).get(0));
        Savepoint lost = savepoints(bo).get(0);
        UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setType("LOCAL").setPath(folder.getPath());
        // A copy of the backup as stored, taken before the point is removed, to put it back on the
        // second pass.
        AbstractPluginBackupObject held = emulator.getMetadata(pbr).getOne().getMap().get(boUuid);
        // The first pass removes the point and expects a refresh to mark it NOT_FOUND; the second
        // puts the held copy back and expects NEUTRAL.
        for (Savepoint.CHECK_STATE expected : List.of(Savepoint.CHECK_STATE.NOT_FOUND, Savepoint.CHECK_STATE.NEUTRAL)) {
            // The metadata is read again on each pass, so the change applies to what the previous
            // pass wrote.
            BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
            if (expected == Savepoint.CHECK_STATE.NOT_FOUND) {
                metadata.getMap().get(boUuid).getSavepoints().removeIf(sp -> ((AbstractPluginSavepoint) sp).getUuid().equals(lost.getUuid()));
            } else {
                metadata.addOrUpdateObject(held);
            }
            emulator.updateRepo(pbr, metadata);
            ProgramInside.system(() -> {
                ProgramInside.bean(BackupService.class).discover(new DiscoverBackupRepositoryRequest().setBr(reload(br)));
                return null;
            });
            assertEquals(expected, ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).get(Savepoint.class, lost.getId())).getCheckState());
        }
    }

    /**
     * Reads the count from the backup read fresh by id, not from the copy the test holds.
     */
    private static int notFoundCount(BackupObject bo) throws Exception {
        return ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).get(BackupObject.class, bo.getId()).getStats().getNotFound());
    }

    /** A repository that has had a maintenance run is removed with its data, its runs first. */
    @Test
    void removesARepositoryThatHadAMaintenanceRun() throws Exception {
        String name = "brx-" + System.nanoTime();
        File folder = Files.createTempDirectory(name).toFile();
        BackupRepository br = create(name, transporter().getId(), folder);
        seed(br, folder, 1);
        BackupService service = ProgramInside.bean(BackupService.class);
        ProgramInside.system(() -> {
            // Maintenance and the destroying remove run in one block, so the removal meets a
            // repository with a recorded run.
            service.startMaintenance((StartMaintenanceRequest) new StartMaintenanceRequest().setBr(reload(br)).setSelfHealing(false)
                    .setSpaceReclaim(false).setVerifyBackups(true).setInterruptSpaceReclaim(false).setInitiator(AbstractRequest.INITIATOR.USER));
            service.remove(new RemoveBackupRepositoryRequest().setBackupRepository(reload(br)).setDestroy(true));
            return null;
        });
        assertNull(reload(br));
        // The folder may be gone or left empty; either passes.
        assertFalse(folder.exists() && folder.list().length > 0, "the repository's data is destroyed");
    }

    /**
     * Self-backup settings saved from the console (two repositories, a stored password, a daily schedule)
     * read back as saved, and the scheduled run puts an encrypted self-backup in both repositories.
     */
    @Test
    void scheduledSelfBackupRunsWithTheSavedSettings() throws Exception {
        String name = "brs-" + System.nanoTime();
        List<BackupRepository> brs = new ArrayList<>();
        // Two repositories named "-a" and "-b", each in its own folder.
        for (String n : List.of(name + "-a", name + "-b")) {
            brs.add(create(n, transporter().getId(), Files.createTempDirectory(n).toFile()));
        }
        // Calls go through the running program's RPC interface, as the console sends them.
        RunningProgram console = RunningProgram.inside();
        String credential = console.rpc("CredentialManagement", "createCredential", "{\"type\":\"PASSWORD\",\"username\":\"" + name
                + "\",\"password\":\"s3cret\"}");
        // Takes the digits after the last "id": in the reply, since the leading .* is greedy; a
        // reply ending in "id":17} gives "17". With no match the whole reply is returned
        // unchanged.
        String passwordId = credential.replaceAll("(?s).*\"id\":(\\d+).*", "$1");
        // Selected repositories only, a daily time of 23:00:00, a retention of 3, both repository
        // ids and the stored password id, without file indexing data.
        String settings = "{\"allRepositories\":false,\"schedule\":\"23:00:00\",\"retention\":3,\"repositoryIds\":[" + brs.get(0).getId()
                + "," + brs.get(1).getId() + "],\"encryptionPasswordId\":" + passwordId + ",\"includeFileIndexingData\":false}";
        try {
            // A reply containing "type":"rpc" is taken as an accepted call.
            assertTrue(console.rpc("SelfBackupManagement", "applySettings", settings).contains("\"type\":\"rpc\""));
            String saved = console.rpc("SelfBackupManagement", "getSettings");
            assertTrue(saved.contains("\"schedule\":\"23:00:00\"") && saved.contains("\"encryptionPasswordId\":" + passwordId)
                    && saved.contains("\"retention\":3"), saved);
            // Starts the self-backup schedule at once by its localized name instead of waiting for
            // 23:00.
            PlatformBackgroundServicesTest.runNow(Lang.get("selfbackup.schedule.name"));
            for (BackupRepository br : brs) {
                // the point's encryption is recorded once the point is
                Long encryptedWith = PlatformBackgroundServicesTest.waitFor(() -> {
                    List<BackupObject> bos = ProgramInside.system(() -> ProgramInside.bean(BackupService.class).getSelfBackupObject(reload(br)));
                    return bos.isEmpty() || savepoints(bos.get(0)).isEmpty() ? null : ProgramInside.system(() -> ProgramInside
                            .bean(SavepointEncryptionOptionsService.class).getCredentialId(savepoints(bos.get(0)).get(0)));
                }, 120);
                assertEquals(Long.valueOf(passwordId), encryptedWith, br.getName());
            }
        } finally {
            // The finally leaves self-backup on all repositories with an empty schedule and
            // retention 5, so later runs are not tied to these repositories.
            console.rpc("SelfBackupManagement", "applySettings", "{\"allRepositories\":true,\"schedule\":\"\",\"retention\":5}");
        }
    }

    /**
     * The program's configuration is backed up to a repository; the self-backup lands in the repository as
     * a backup with one recovery point and an activity records the run.
     */
    @Test
    void backsTheConfigurationUpToARepository() throws Exception {
        String name = "brb-" + System.nanoTime();
        File folder = Files.createTempDirectory(name).toFile();
        BackupRepository br = create(name, transporter().getId(), folder);
        SelfBackupService selfBackup = ProgramInside.bean(SelfBackupService.class);
        ProgramInside.system(() -> {
            // Only this repository is given; the second argument is left null.
            selfBackup.startBackupSystem(new StartBackupSystemRequest(List.of(br), null));
            return null;
        });
        // The failure reason is the message if the run did not succeed.
        assertEquals(SelfBackupState.STATE.SUCCEEDED, selfBackup.getStateCopy().getState(), selfBackup.getStateCopy().getFailureReason());
        List<BackupObject> bos = ProgramInside.system(() -> ProgramInside.bean(BackupService.class).getSelfBackupObject(reload(br)));
        assertEquals(1, bos.size());
        assertEquals(1, savepoints(bos.get(0)).size());
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(br.getUuid()).setType("LOCAL").setPath(folder.getPath());
        // The self-backup is also on the storage, as a self-backup object in the repository's
        // metadata.
        assertTrue(new UniversalRepositoryServiceEmulator(null, null, null).getMetadata(pbr).getOne().getBackupObjects().stream()
                .anyMatch(bo -> bo instanceof SelfBackupPluginBackupObject));
        // All BACKUP_SYSTEM activities are read, including those of other tests, so one completed
        // activity naming this repository is enough.
        List<Activity> activities = ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class)
                .getMultipleByAttribute(Activity.class, null, "type", Activity.TYPE.BACKUP_SYSTEM));
        assertTrue(activities.stream().anyMatch(a -> a.getStatus() == Activity.STATUS.COMPLETED && a.getName().contains(name)),
                activities.toString());
    }

    /**
     * A start while a self-backup runs is refused and leaves the running one's state.
     */
    @Test
    void aStartWhileASelfBackupRunsLeavesItsState() throws Exception {
        SelfBackupService selfBackup = ProgramInside.bean(SelfBackupService.class);
        ProgramInside.system(() -> {
            // Forcing the state to RUNNING makes the start below meet a run in progress.
            selfBackup.updateState(SelfBackupState.STATE.RUNNING, SelfBackupState.MODE.BACKUP, null, null);
            return null;
        });
        try {
            ProgramInside.system(() -> {
                selfBackup.startBackupSystem(new StartBackupSystemRequest(List.of(), null));
                return null;
            });
            assertEquals(SelfBackupState.STATE.RUNNING, selfBackup.getStateCopy().getState());
        } finally {
            // The state is set to SUCCEEDED in the finally so later self-backups are not refused.
            ProgramInside.system(() -> {
                selfBackup.updateState(SelfBackupState.STATE.SUCCEEDED, SelfBackupState.MODE.BACKUP, null, null);
                return null;
            });
        }
    }

    /**
     * Two local repositories are made the members of a federated one; a locked member is marked so, stays locked
     * through an edit, and a backup run picks the other; the federated repository is detached when all its members are;
     * a member left out of an edit leaves the federation.
     */
    @Test
    void federatesTwoRepositories() throws Exception {
        String name = "brf-" + System.nanoTime();
        BackupRepository m1 = create(name + "-1", transporter().getId(), Files.createTempDirectory(name).toFile());
        BackupRepository m2 = create(name + "-2", transporter().getId(), Files.createTempDirectory(name).toFile());
        BackupService service = ProgramInside.bean(BackupService.class);
        // Both members are created attached first; the federated repository links them and is
        // itself OK.
        BackupRepository federated = ProgramInside.system(() -> service.createFederatedRepository(new CreateFederatedBackupRepositoryRequest()
                .setName(name).setFederatedRepositoryMembers(List.of(m1.getId(), m2.getId())).setMaintenanceInfo(new MaintenanceInfo())));
        assertTrue(reload(federated).isFederatedRepository());
        assertEquals(federated.getId(), reload(m1).getFederatedRepositoryId());
        assertTrue(reload(m2).isFederatedRepositoryMember());
        assertEquals(Stateful.STATE.OK, reload(federated).getStateInfo().getState());

        ProgramInside.system(() -> {
            // A user lock marks the member LOCKED.
            service.lockFederatedRepositoryMember(reload(m2), true, StateInfo.FEDERATED_REPOSITORY_STATE_REASON.USER);
            return null;
        });
        assertEquals(StateInfo.FEDERATED_REPOSITORY_STATE.LOCKED, reload(m2).getStateInfo().getFederatedRepositoryState());
        // an edit that keeps both members keeps the lock
        ProgramInside.system(() -> service.createFederatedRepository(new CreateFederatedBackupRepositoryRequest().setId(federated.getId())
                .setName(name).setFederatedRepositoryMembers(List.of(m1.getId(), m2.getId())).setMaintenanceInfo(new MaintenanceInfo())));
        // Passing the existing id made the call above an edit of the same federated repository,
        // and the lock survived it.
        assertEquals(StateInfo.FEDERATED_REPOSITORY_STATE.LOCKED, reload(m2).getStateInfo().getFederatedRepositoryState());
        // a backup run picks the member that is not locked
        SelectFederatedRepositoryResponse picked = ProgramInside.system(() -> ProgramInside.bean(FederatedRepositoryMemberSelectorService.class)
                .selectTargetRepositoryMember(reload(federated), m1, null, true, new ArrayList<>()));
        // Asked with m1 and no backup, the selector picks m1, as m2 is locked.
        assertTrue(picked.isSuccess(), picked.toString());
        assertEquals(m1.getId(), picked.getBackupRepository().getId());

        ProgramInside.system(() -> {
            // Detaching the federated repository detaches every member too.
            service.detach((DetachBackupRepositoryRequest) new DetachBackupRepositoryRequest().setDetachReason(StateInfo.DETACH_REASON.USER)
                    .setBr(reload(federated)));
            return null;
        });
        assertFalse(reload(m1).getStateInfo().getAttached());
        assertFalse(reload(m2).getStateInfo().getAttached());
        assertFalse(reload(federated).getStateInfo().getAttached());

        // An edit naming only m1 takes m2 out of the federation while m1 stays in it.
        ProgramInside.system(() -> service.createFederatedRepository(new CreateFederatedBackupRepositoryRequest().setId(federated.getId())
                .setName(name).setFederatedRepositoryMembers(List.of(m1.getId())).setMaintenanceInfo(new MaintenanceInfo())));
        assertFalse(reload(m2).isFederatedRepositoryMember());
        assertEquals(federated.getId(), reload(m1).getFederatedRepositoryId());
    }

    /**
     * Migration: the backups of a locked member of a federated repository are copied to the other member through
     * the plugin's backup copy, keep their uuid there and leave the locked member; an activity follows each migration.
     * While no other member can take them (all locked), the migration fails and the backup stays where it is.
     */
    @Test
    void migratesTheBackupsOfALockedMemberToTheOtherMember() throws Exception {
        String name = "brm-" + System.nanoTime();
        File f1 = Files.createTempDirectory(name).toFile();
        File f2 = Files.createTempDirectory(name).toFile();
        BackupRepository m1 = create(name + "-1", transporter().getId(), f1);
        BackupRepository m2 = create(name + "-2", transporter().getId(), f2);
        BackupService service = ProgramInside.bean(BackupService.class);
        BackupRepository federated = ProgramInside.system(() -> service.createFederatedRepository(new CreateFederatedBackupRepositoryRequest()
                .setName(name).setFederatedRepositoryMembers(List.of(m1.getId(), m2.getId())).setMaintenanceInfo(new MaintenanceInfo())));
        // The backup is seeded into m1's folder; refreshing m1 lists it under the federated
        // repository, with its point on m1.
        String boUuid = seed(reload(m1), f1, 1);
        BackupObject bo = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getByRepository(reload(federated)).get(0));
        assertEquals(boUuid, bo.getUuid());
        assertEquals(m1.getId(), savepoints(bo).get(0).getActualRepositoryId());
        // the recovery point has a file index, which the migration moves to the copy
        FileIndexingService indexing = ProgramInside.bean(FileIndexingService.class);
        Savepoint indexed = savepoints(bo).get(0);
        // The index uuid is the test's name, looked up after the migration to see the index on the
        // moved point.
        ProgramInside.system(() -> indexing.createSavepoint(new CreateSavepointRequest().setIndexUuid(name).setJobName(name).setBackupObjectUuid(boUuid)
                .setBackupRepositoryUuid(federated.getUuid()).setSavepointId(indexed.getId()).setSavepointCreated(indexed.getCreated())
                .setFileIndexingDiskVolumeInfoDtos(List.of())));
        // With both members locked no member can take the backup.
        lock(m1, true);
        lock(m2, true);

        // The migration fails with BM008 in its message, the point stays on m1 and one FAILED
        // migration activity is recorded.
        Exception full = assertThrows(Exception.class, () -> migrate(m1));
        assertTrue(String.valueOf(full.getMessage()).contains("BM008"), full.toString());
        assertEquals(List.of(m1.getId()), savepoints(bo).stream().map(Savepoint::getActualRepositoryId).toList());
        assertEquals(List.of(Activity.STATUS.FAILED), migrationActivities(m1));

        // Once m2 is unlocked the point moves to m2 under the same uuid, the file index follows it
        // and m1's metadata no longer holds it.
        lock(m2, false);
        migrate(m1);
        List<Savepoint> moved = savepoints(bo);
        assertEquals(1, moved.size());
        assertEquals(m2.getId(), moved.get(0).getActualRepositoryId());
        assertEquals(Set.of(moved.get(0).getUuid()), savepointsInRepository(m2, f2, boUuid));
        assertEquals(name, ProgramInside.system(() -> indexing.getFileIndexingSavepointsBySavepointId(moved.get(0).getId())).getUuid());
        AbstractPluginBackupObject left = new UniversalRepositoryServiceEmulator(null, null, null).getMetadata(new PluginBackupRepository()
                .setUuid(m1.getUuid()).setType("LOCAL").setPath(f1.getPath())).getOne().getMap().get(boUuid);
        // The backup may be gone from m1's metadata or left with no points.
        assertTrue(left == null || left.getSavepoints().isEmpty(), String.valueOf(left));
        // A COMPLETED activity follows the earlier FAILED one, in id order.
        assertEquals(List.of(Activity.STATUS.FAILED, Activity.STATUS.COMPLETED), migrationActivities(m1));
    }

    /**
     * Migration: a copy that fails on its target member (whose folder is out of reach, an error of the target
     * member) moves the backup to another member instead, and the failure is reported with the reason the federated
     * error service gives for the plugin's error.
     */
    @Test
    void movesTheBackupToAnotherMemberWhenTheTargetMemberFails() throws Exception {
        String name = "brt-" + System.nanoTime();
        File f1 = Files.createTempDirectory(name).toFile();
        File f2 = Files.createTempDirectory(name).toFile();
        BackupRepository m1 = create(name + "-1", transporter().getId(), f1);
        BackupRepository m2 = create(name + "-2", transporter().getId(), f2);
        BackupRepository m3 = create(name + "-3", transporter().getId(), Files.createTempDirectory(name).toFile());
        BackupService service = ProgramInside.bean(BackupService.class);
        BackupRepository federated = ProgramInside.system(() -> service.createFederatedRepository(new CreateFederatedBackupRepositoryRequest()
                .setName(name).setFederatedRepositoryMembers(List.of(m1.getId(), m2.getId(), m3.getId())).setMaintenanceInfo(new MaintenanceInfo())));
        String boUuid = seed(reload(m1), f1, 1);
        BackupObject bo = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getByRepository(reload(federated)).get(0));
        // the second member has the most free space, so it is chosen first; its folder is out of reach
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        ProgramInside.system(() -> {
            // m2's free space is set to m3's plus 1 GiB (1L << 30 = 1073741824 bytes) inside a
            // write, so m2 ranks first.
            gr.write(() -> gr.get(BackupRepository.class, m2.getId()).getStats().setFreeSpace(reload(m3).getFreeSpace() + (1L << 30)));
            return null;
        });
        // The marker makes m2's folder out of reach, so the copy to it fails.
        Files.writeString(f2.toPath().resolve("repository").resolve("detached.txt"), "out of reach");
        // Locking m1 makes it the member whose backups are migrated.
        lock(m1, true);

        // After the copy to m2 fails the point lands on m3, the only other member.
        migrate(m1);
        assertEquals(List.of(m3.getId()), savepoints(bo).stream().map(Savepoint::getActualRepositoryId).toList());
        // The expected event text for the unreachable m2; the events are looked up by m1's id in
        // lParam.
        String reason = "Backup repository " + m2.getName() + " cannot be accessed: permission denied";
        // An anonymous class is used because the closure's method is generic, which a lambda
        // cannot implement.
        List<Event> events = ProgramInside.system(() -> gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                return (T) gr.getMultipleByAttribute(Event.class, null, "lParam", m1.getId());
            }
        }));
        assertTrue(events.stream().anyMatch(e -> String.valueOf(e.getEnglishDescription()).contains(reason)),
                events.stream().map(Event::getEnglishDescription).toList().toString());
    }

    /**
     * A full backup whose size exceeds the free space of the member holding its last recovery point goes to the
     * member that has room for it.
     */
    @Test
    void aFullBackupGoesToTheMemberWithRoomForIt() throws Exception {
        String name = "brs-" + System.nanoTime();
        File f1 = Files.createTempDirectory(name).toFile();
        BackupRepository m1 = create(name + "-1", transporter().getId(), f1);
        BackupRepository m2 = create(name + "-2", transporter().getId(), Files.createTempDirectory(name).toFile());
        BackupRepository federated = ProgramInside.system(() -> ProgramInside.bean(BackupService.class).createFederatedRepository(
                new CreateFederatedBackupRepositoryRequest().setName(name).setFederatedRepositoryMembers(List.of(m1.getId(), m2.getId()))
                        .setMaintenanceInfo(new MaintenanceInfo())));
        seed(reload(m1), f1, 1);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        BackupObject bo = ProgramInside.system(() -> {
            long boId = ProgramInside.bean(BackupObjectService.class).getByRepository(reload(federated)).get(0).getId();
            gr.write(() -> {
                BackupObject local = gr.get(BackupObject.class, boId);
                // The last point's full size is m1's free space plus 1 GiB, so m1 cannot hold it,
                // while m2 gets m1's free space plus 2 GiB (2L << 30).
                local.getLastSavepoint().setFullSize(reload(m1).getFreeSpace() + (1L << 30));
                gr.get(BackupRepository.class, m2.getId()).getStats().setFreeSpace(reload(m1).getFreeSpace() + (2L << 30));
            });
            // The savepoints are initialized inside the read so the backup's collection can still
            // be used by the selector after the read ends.
            return gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    BackupObject local = gr.get(BackupObject.class, boId);
                    gr.initialize(local.getSavepoints());
                    return (T) local;
                }
            });
        });
        // Unlike the two-member case above, the backup is passed, so its size decides and m2 is
        // picked.
        SelectFederatedRepositoryResponse picked = ProgramInside.system(() -> ProgramInside.bean(FederatedRepositoryMemberSelectorService.class)
                .selectTargetRepositoryMember(reload(federated), m1, bo, true, new ArrayList<>()));
        assertTrue(picked.isSuccess(), picked.toString());
        assertEquals(m2.getId(), picked.getBackupRepository().getId());
    }

    /**
     * Locks or unlocks a member as the user would, in its own block.
     */
    private static void lock(BackupRepository member, boolean locked) throws Exception {
        ProgramInside.system(() -> {
            ProgramInside.bean(BackupService.class).lockFederatedRepositoryMember(reload(member), locked, StateInfo.FEDERATED_REPOSITORY_STATE_REASON.USER);
            return null;
        });
    }

    /** As the backup facade's migrateFederatedRepositoryMember hands a locked member to the backup service. */
    private static void migrate(BackupRepository member) throws Exception {
        ProgramInside.system(() -> {
            // No single backup is named, so the whole member is handed over.
            ProgramInside.bean(BackupService.class).migrateFederatedRepositoryMember((MigrateFederatedRepositoryRequest) new MigrateFederatedRepositoryRequest()
                    .setBackupRepository(reload(member)).setBackupObject(null).setInitiator(AbstractRequest.INITIATOR.USER));
            return null;
        });
    }

    /**
     * Statuses of a member's migration activities, sorted by id so the oldest comes first.
     */
    private static List<Activity.STATUS> migrationActivities(BackupRepository member) throws Exception {
        return ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).getMultipleByAttribute(ActivityFederatedBackupRepoMigration.class,
                null, "backupRepositoryId", member.getId()).stream().sorted(Comparator.comparing(ActivityFederatedBackupRepoMigration::getId))
                .map(m -> m.getActivity().getStatus()).toList());
    }

    /**
     * A recovery point is exported to a folder of its repository's transporter; exporting it there again is
     * refused, as is an export without recovery points; an export to a CIFS share is refused while the share cannot be
     * reached and lands in it once it can. The console's export action exports it in the background; its connection
     * checks find a CIFS or NFS share that exists, and not one that does not.
     */
    @Test
    void exportsARecoveryPointToALocalFolder() throws Exception {
        String name = "bre-" + System.nanoTime();
        File folder = Files.createTempDirectory(name).toFile();
        BackupRepository br = create(name, transporter().getId(), folder);
        seed(br, folder, 1);
        BackupObject bo = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getByRepository(reload(br)).get(0));
        Savepoint sp = savepoints(bo).get(0);
        File target = Files.createTempDirectory(name + "-export").toFile();
        // One source, the backup and its only point by console ids, exported as VMDK into a new
        // temporary folder.
        ExportToLocalRequest request = new ExportToLocalRequest();
        request.setExportSources(List.of(new ExportSourceRequest().setBoVid(InventoryTypeService.toVid(bo)).setSpVid(InventoryTypeService.toVid(sp))));
        request.setFormat(ExportBackupConstants.FORMAT.VMDK);
        request.setPath(target.getPath());
        ExportBackupService export = ProgramInside.bean(ExportBackupService.class);
        ProgramInside.system(() -> {
            export.exportToLocal(request);
            return null;
        });
        // The export leaves one entry whose name starts with the backup's name and that holds
        // savepoint.json.
        File[] exported = target.listFiles();
        assertEquals(1, exported.length);
        assertTrue(exported[0].getName().startsWith(bo.getName()));
        assertTrue(new File(exported[0], "savepoint.json").isFile());

        // The operation uuid is cleared so the second call counts as a new operation; it is
        // refused with the target path in its message.
        request.setOperationUuid(null);
        Exception again = assertThrows(Exception.class, () -> ProgramInside.system(() -> {
            export.exportToLocal(request);
            return null;
        }));
        assertTrue(String.valueOf(again.getMessage()).contains(target.getPath()), again.toString());

        // to a CIFS share: refused while the share cannot be reached, written into it once it can
        ExportToCifsRequest cifs = new ExportToCifsRequest().setUsername("EMU\\backup").setPassword("secret");
        cifs.setExportSources(request.getExportSources());
        cifs.setFormat(ExportBackupConstants.FORMAT.RAW);
        cifs.setPath("\\\\" + name + ".share\\exports");
        assertThrows(ExportBackupServiceException.class, () -> ProgramInside.system(() -> {
            export.exportToCifs(cifs);
            return null;
        }));
        // Making the folder under the emulator's share folder makes the share reachable; a new
        // operation uuid is needed again.
        File share = new File(UniversalRepositoryServiceEmulator.getShareEmulatorFolder(), name + ".share/exports");
        assertTrue(share.mkdirs());
        cifs.setOperationUuid(null);
        ProgramInside.system(() -> {
            export.exportToCifs(cifs);
            return null;
        });
        assertEquals(1, share.listFiles().length);

        // through the console's action: exported in the background to another folder; the share's connection check
        ExportBackupFacade facade = ProgramInside.bean(ExportBackupFacade.class);
        File viaAction = Files.createTempDirectory(name + "-action").toFile();
        // The facade returns an operation id and exports in the background.
        String operation = ProgramInside.system(() -> facade.exportToLocal(new ExportBackupRequestDto()
                .setExportSources(request.getExportSources()).setFormat(ExportBackupConstants.FORMAT.RAW).setPath(viaAction.getPath())));
        // Polls every 200 ms for up to 60 seconds until a file is there and the progress is -1,
        // taken as ended; either one missing keeps it waiting.
        for (long end = System.currentTimeMillis() + 60_000; viaAction.listFiles().length == 0
                || ProgramInside.system(() -> facade.getProgress(operation)) != -1; Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "the export did not end");
        }
        assertTrue(new File(viaAction.listFiles()[0], "savepoint.json").isFile());
        // The checks use the shared transporter; "-gone" and ".gone" point at shares with no
        // emulated folder, and NFS paths take the host:/path form.
        assertTrue(ProgramInside.system(() -> facade.checkCifsConnection(transporter().getId(), cifs.getPath(), "EMU\\backup", "secret")).isConnected());
        assertFalse(ProgramInside.system(() -> facade.checkCifsConnection(transporter().getId(), cifs.getPath() + "-gone", "EMU\\backup", "secret")).isConnected());
        assertTrue(ProgramInside.system(() -> facade.checkNfsConnection(transporter().getId(), name + ".share:/exports", null)).isConnected());
        assertFalse(ProgramInside.system(() -> facade.checkNfsConnection(transporter().getId(), name + ".gone:/exports", null)).isConnected());

        // An empty source list is refused.
        request.setExportSources(List.of());
        assertThrows(ExportBackupServiceException.class, () -> ProgramInside.system(() -> {
            export.exportToLocal(request);
            return null;
        }));
    }

    /**
     * A repository holding a backup with an expired recovery point is imported through an import session: it
     * is refreshed, waits for the user's decision on the expired recovery point, and is released once it is made.
     */
    @Test
    void importsAnExistingRepositoryThroughASession() throws Exception {
        String name = "bri-" + System.nanoTime();
        File folder = Files.createTempDirectory(name).toFile();
        // Two points are seeded, one is expired an hour ago, and the repository is removed without
        // its data so the folder can be imported.
        BackupRepository old = create(name, transporter().getId(), folder);
        seed(old, folder, 2);
        BackupService service = ProgramInside.bean(BackupService.class);
        BackupObject oldBo = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getByRepository(reload(old)).get(0));
        Savepoint expiring = savepoints(oldBo).get(0);
        ProgramInside.system(() -> {
            service.updateSavepointInfo(new UpdateSavepointInfoRequest().setSavepointId(expiring.getId())
                    .setProtectedPolicy(Savepoint.PROTECTED_POLICY.PROTECT_UNTIL).setExpired(DateTime.now().minusHours(1)));
            service.remove(new RemoveBackupRepositoryRequest().setBackupRepository(reload(old)).setDestroy(false));
            return null;
        });

        RepositoryImportSessionService sessions = ProgramInside.bean(RepositoryImportSessionService.class);
        BackupRepositoryDto dto = new BackupRepositoryDto().setName(name + "-imported").setType(BackupRepositoryDto.TYPE.LOCAL)
                .setTransporterId(transporter().getId()).setPath(folder.getPath());
        // The session is begun with the same open request the console's form gives, and is then
        // followed by its uuid.
        String uuid = ProgramInside.system(() -> sessions.begin(ProgramInside.bean(BackupFacade.class).toOpenRequest(dto))).getSessionUuid();
        RepositoryImportSessionContext session = null;
        // Polls every 200 ms for up to 30 seconds while no state has been read or the refresh is
        // still running.
        for (long end = System.currentTimeMillis() + 30_000; (session == null || session.getState() == ApiConstants.REPOSITORY_IMPORT_STATE.REFRESHING)
                && System.currentTimeMillis() < end; Thread.sleep(200)) {
            session = ProgramInside.system(() -> sessions.getStateAndProlong(uuid));
        }
        // The session waits for the user with one expired point counted, and the new repository
        // awaits import approval.
        assertEquals(ApiConstants.REPOSITORY_IMPORT_STATE.AWAITING_CONFIRMATION, session.getState(), session.getErrorMessage());
        assertEquals(1, session.getExpiredSavepointCount());
        Long repositoryId = session.getRepositoryId();
        // A repository carrying only the id is enough for reload.
        assertTrue(reload(new BackupRepository().setId(repositoryId)).isImportApprovalPending());

        // the expired recovery point is kept forever
        ProgramInside.system(() -> {
            // The user's decision: keep the expired point forever.
            sessions.complete(uuid, ApiConstants.IMPORT_EXPIRED_RECOVERY_POINT_ACTION.KEEP_FOREVER);
            return null;
        });
        for (long end = System.currentTimeMillis() + 30_000; session.getState() == ApiConstants.REPOSITORY_IMPORT_STATE.APPLYING
                && System.currentTimeMillis() < end; Thread.sleep(200)) {
            session = ProgramInside.system(() -> sessions.getStateAndProlong(uuid));
        }
        // Once completed, approval is no longer pending and the expired point is kept forever in
        // the imported repository.
        assertEquals(ApiConstants.REPOSITORY_IMPORT_STATE.COMPLETED, session.getState(), session.getErrorMessage());
        BackupRepository imported = reload(new BackupRepository().setId(repositoryId));
        assertFalse(imported.isImportApprovalPending());
        BackupObject bo = ProgramInside.system(() -> ProgramInside.bean(BackupObjectService.class).getByRepository(imported).get(0));
        Savepoint kept = savepoints(bo).stream().filter(sp -> sp.getUuid().equals(expiring.getUuid())).findFirst().get();
        assertEquals(Savepoint.PROTECTED_POLICY.KEEP_FOREVER, kept.getProtectedPolicy());
    }

    /**
     * The copy a tenant gets of an Azure repository keeps its blob type, Microsoft tenant and S3 transfer settings.
     */
    @Test
    void aTenantCopyKeepsTheAzureAndS3Settings() {
        BackupRepository master = new BackupRepository().setType(BackupRepository.TYPE.AZURE_BLOB)
                .setAzureBlobType(BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB).setMsTenantId("ms-tenant").setS3MaxRetryCount(7);
        // The copy made by cloneInstance must keep the blob type, the tenant id and the retry
        // count of the master.
        BackupRepository copy = master.cloneInstance("vid");
        assertEquals(BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB, copy.getAzureBlobType());
        assertEquals("ms-tenant", copy.getMsTenantId());
        assertEquals(7, copy.getS3MaxRetryCount());
    }
}
