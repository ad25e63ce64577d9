package com.company.product.services.job.run.jobRunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.management.core.scheduling.JobSchedulingService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.bootstrap.RunningProgram;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.globalsearch.facade.filesystem.GlobalSearchFileIndexingTest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vmware.vim25.mo.VsphereInventory;
import java.util.ArrayList;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.emulation.plugin.vmware.VmwareHostEmulator;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.networkmapping.core.NetworkMappingService;
import com.company.product.services.job.networkmapping.core.call.SaveNetworkMappingRequest;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditions;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.utils.DatetimeUtils;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.tape.device.dto.SaveTapeDeviceRequestDto;
import com.company.product.api.services.tape.device.dto.TapeDeviceDto;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeServiceEmulator;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.device.facade.TapeDeviceFacade;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import java.nio.file.Path;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Behind the repository licence check (JobRunPreConditionsService.checkRepositoryLicense, which
 * stays in force): VMware jobs saved through the job facade are queued as JobService.run queues them, and the run
 * engine runs the action chain it builds for each job object from the action after its preconditions (the
 * preconditions, which end at the licence check, are left out). Two backups of two VMs leave two recovery points each in
 * the repository, a backup copy copies them all to a second repository (and, run again after a third backup, just the
 * new ones) and onto a tape cartridge, a flash boot boots one and a recovery makes the VM at its original place and at a
 * new one.
 */
public class VmwareBehindLicenceRunTest {

    private static final String TAG = "vbl" + System.nanoTime();
    private static GenericResolver gr;
    private static BackupRepository repository;
    private static String[] vms;
    private static String hostVid;
    private static String otherHostVid;
    private static String[] datastoreVids;

    @BeforeAll
    static void setUp() throws Exception {
        gr = ProgramInside.bean(GenericResolver.class);
        repository = repository(TAG);
        ProgramInside.system(() -> {
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(TAG + "-vc")
                    .setType(VmwareDiscoveryItem.TYPE.VC).setHost(TAG + "-vc.lab.local").setUsername("administrator@vsphere.local")
                    .setPassword("secret"));
            vmware.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            gr.read(() -> {
                vms = gr.getAll(VirtualMachine.class).stream().filter(vm -> di.getId().equals(vm.getDiscoveryItem().getId())
                        && List.of("web-01", "db-01").contains(vm.getName())).map(InventoryTypeService::toVid).sorted()
                        .toArray(String[]::new);
                hostVid = vidOf(EsxHost.class, "esxi-01.lab.local", di);
                otherHostVid = vidOf(EsxHost.class, "esxi-02.lab.local", di);
                datastoreVids = new String[] {vidOf(Datastore.class, "datastore1", di), vidOf(Datastore.class, "datastore2", di)};
            });
            return null;
        });
        assertEquals(2, vms.length);
    }

    private static <T extends com.company.product.services.hypervisor.interfaces.DiscoveryItemAware<VmwareDiscoveryItem>> String vidOf(
            Class<T> type, String name, VmwareDiscoveryItem di) {
        return InventoryTypeService.toVid(gr.getMultipleByAttribute(type, null, "name", name).stream()
                .filter(item -> di.getId().equals(item.getDiscoveryItem().getId())).findFirst().orElseThrow());
    }

    /** A local repository on its own vSphere-capable (emulated) transporter, as the repository facade's create builds it. */
    public static BackupRepository repository(String name) throws Exception {
        return ProgramInside.system(() -> {
            TransporterHost th = new TransporterHost().setType(TransporterHost.TYPE.GENERIC).setName(name + "-tr")
                    .setHost(name + "-tr.lab.local").setPort(9446).setLoadFactor(4).setStateInfo(StateInfo.createAfterInitialCreationState())
                    .setRuntimeInfo(new RuntimeInfo()).setAllowVmwarevSphereCapability(true)
                    .setAllowRepositoryManagementCapability(true).setAdded(DatetimeUtils.getCurrentDatetime());
            th.applyEditChanges();
            TransporterHost[] saved = new TransporterHost[1];
            ProgramInside.bean(GenericResolver.class).write(() -> { saved[0] = ProgramInside.bean(GenericResolver.class).save(th); });
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(saved[0]));
            BackupService backups = ProgramInside.bean(BackupService.class);
            CreateBackupRepositoryRequest create = new CreateBackupRepositoryRequest()
                    .setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL).setCompression(Storage.COMPRESSION.FAST)
                    .setDeduplication(false).setEncryption(false);
            create.setTransporterId(saved[0].getId()).setName(name).setType(BackupRepository.TYPE.LOCAL)
                    .setPath(Files.createTempDirectory(name).toString()).setPreventModification(false).setMaintenanceInfo(new MaintenanceInfo());
            BackupRepository br = backups.create(create);
            backups.attach(new AttachBackupRepositoryRequest().setBr(br));
            return br;
        });
    }

    @Test
    void backupOfTwoVmsThenCopyFlashBootAndRecoveryOfItsRecoveryPoints() throws Exception {
        // backup: each VM leaves a backup with a recovery point, and a second run a second one
        long backupJob = save(new JobDto().setType("BACKUP").setSources(vms).setTargetStorageVid(vid(repository)));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(backupJob).getState());
        assertEquals(JobExecution.STATE.SUCCEEDED, run(backupJob).getState());
        List<BackupObject> backups = backups(repository);
        assertEquals("[db-01, web-01]", names(backups).toString());
        String[] backupVids = backups.stream().map(InventoryTypeService::toVid).toArray(String[]::new);

        // backup copy: both go to a second repository at once, each with its two recovery points, which the repository
        // holds; after one more backup, the copy run again copies just the new ones
        BackupRepository copies = repository(TAG + "-copy");
        long copyJob = save(new JobDto().setType("BACKUP_COPY").setSources(backupVids).setTargetStorageVid(vid(copies)));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(copyJob).getState());
        assertEquals("[db-01, web-01]", names(backups(copies)).toString());
        assertEquals("[2, 2]", backups(copies).stream().map(bo -> bo.getSavepoints().size()).toList().toString());
        assertEquals("[2, 2]", held(copies));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(backupJob).getState());
        assertEquals(JobExecution.STATE.SUCCEEDED, run(copyJob).getState());
        assertEquals("[3, 3]", backups(copies).stream().map(bo -> bo.getSavepoints().size()).toList().toString());
        assertEquals("[3, 3]", held(copies));
        backups = backups(repository);

        // backup copy to tape: both go onto a blank cartridge of a media pool, in a library on the copies' transporter
        String barcode = "B" + Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
        TapeMediaPool pool = pool(TAG + "-copy", barcode);
        Path tapes = Path.of(UniversalTapeServiceEmulator.getTapeEmulatorFolder(TAG + "-copy-tr.lab.local"));
        JobExecution toTape = run(save(new JobDto().setType("BACKUP_COPY").setSources(backupVids).setTargetStorageVid(vid(pool))));
        assertEquals(JobExecution.STATE.SUCCEEDED, toTape.getState());
        String onTape;
        try (java.util.stream.Stream<Path> files = Files.walk(tapes)) {
            onTape = files.filter(f -> f.getFileName().toString().equals("cartridge.txt")).map(f -> {
                try {
                    return Files.readString(f);
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }).filter(c -> c.contains(barcode)).findFirst().orElseThrow();
        }
        for (BackupObject bo : backups) {
            // the cartridge holds the VM's recovery point, and the program knows it is there
            assertTrue(onTape.contains(bo.getLastSavepoint().getUuid()), onTape);
            assertTrue(ProgramInside.system(() -> gr.exists(TapeBackup.class, TapeBackup.FIELD_SAVEPOINT, bo.getLastSavepoint(),
                    TapeBackup.FIELD_TAPE_CARTRIDGE, ProgramInside.bean(TapeCartridgeService.class).getByBarcode(barcode))), bo.getName());
        }
        // the cartridge went back into its slot once the run was done with it
        assertNotNull(ProgramInside.system(() -> ProgramInside.bean(TapeLibraryService.class).getSlotByInsertedCartridge(
                ProgramInside.bean(TapeCartridgeService.class).getByBarcode(barcode))));

        String web = backups.stream().filter(bo -> bo.getName().equals("web-01")).map(InventoryTypeService::toVid).findFirst().orElseThrow();
        // flash boot: web-01's recovery point boots as a VM on the host
        long boot = save(new JobDto().setType("FLASH_BOOT").setSources(new String[] {web}).setTargetLuVid(hostVid));
        run(boot);
        assertEquals("esxi-01.lab.local", BOOTED.get(boot));

        // recovery: web-01 made again at its original place (its host and datastore), and at a new one
        long original = save(new JobDto().setType("RECOVERY_VMS").setSources(new String[] {web}).setTargetLuVid(hostVid)
                .setTargetStorageVid(datastoreVids[0]));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(original).getState());
        assertEquals("esxi-01.lab.local", target(original).getHost().getName());
        long moved = save(new JobDto().setType("RECOVERY_VMS").setSources(new String[] {web}).setTargetLuVid(otherHostVid)
                .setTargetStorageVid(datastoreVids[1]));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(moved).getState());
        assertEquals("esxi-02.lab.local", target(moved).getHost().getName());
    }

    /**
     * A schedule's own retention saved from the editor is answered by get, and the run that schedule starts keeps
     * its new recovery point for the schedule's three days; a run started otherwise leaves its point to the job's retention.
     */
    @Test
    void aScheduledRunKeepsItsRecoveryPointForTheSchedulesTime() throws Exception {
        BackupRepository own = repository(TAG + "-sched");
        long jobId = save(new JobDto().setType("BACKUP").setSources(new String[] {vms[0]}).setTargetStorageVid(vid(own))
                .setScheduleRetention(true).setSchedules(List.of(new ScheduleDto().setName("keep3").setType(ScheduleConstants.ScheduleType.DAILY)
                        .setStartTime(java.sql.Time.valueOf("23:00:00")).setTimezone("UTC").setEnabled(false)
                        .setCustomKeepSavepointType(JobScheduleConstants.CustomKeepSavepointType.DAYS).setCustomKeepSavepointCount(3))));
        ScheduleDto answered = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).get(jobId)).getSchedules().get(0);
        assertEquals("DAYS 3", answered.getCustomKeepSavepointType() + " " + answered.getCustomKeepSavepointCount());
        assertEquals(JobExecution.STATE.SUCCEEDED, run(jobId, true).getState());
        Savepoint scheduled = backups(own).get(0).getLastSavepoint();
        assertEquals(scheduled.getCreated().plusDays(3), scheduled.getExpirationDate());
        assertEquals(JobExecution.STATE.SUCCEEDED, run(jobId).getState());
        assertEquals(null, backups(own).get(0).getLastSavepoint().getExpirationDate());
    }

    /**
     * A backup saved to keep 2 recovery points, whose schedule keeps its own points 3 days, keeps the point its
     * scheduled run protects besides the two newest others, as the run after it does.
     */
    @Test
    void aScheduledRunKeepsItsProtectedPointAndTheJobsCountOfOthers() throws Exception {
        BackupRepository own = repository(TAG + "-exact");
        long jobId = save(new JobDto().setType("BACKUP").setSources(new String[] {vms[0]}).setTargetStorageVid(vid(own))
                .setOptions(Map.of("savepointRetentionMode", "EXACT", "maxSavepointCount", 2)).setScheduleRetention(true)
                .setSchedules(List.of(new ScheduleDto().setName("keep3").setType(ScheduleConstants.ScheduleType.DAILY)
                        .setStartTime(java.sql.Time.valueOf("23:00:00")).setTimezone("UTC").setEnabled(false)
                        .setCustomKeepSavepointType(JobScheduleConstants.CustomKeepSavepointType.DAYS).setCustomKeepSavepointCount(3))));
        List<Long> kept = new ArrayList<>();
        for (boolean scheduled : new boolean[] {false, false, true, false}) {
            assertEquals(JobExecution.STATE.SUCCEEDED, run(jobId, scheduled).getState());
            org.joda.time.DateTime now = DatetimeUtils.getCurrentDatetime();
            kept.add(backups(own).get(0).getSavepoints().stream().filter(sp -> sp.getExpirationDate() == null || sp.getExpirationDate().isAfter(now)).count());
        }
        assertEquals("[1, 2, 3, 3]", kept.toString());
    }

    /**
     * A backup copy saved to keep 2 recovery points keeps 2 of each VM from its first run on: of the three it copies,
     * the oldest expires, and the expired point removal takes it from the database and the repository.
     */
    @Test
    void backupCopyKeepsTheRecoveryPointsItsRetentionSays() throws Exception {
        BackupRepository source = repository(TAG + "-ret");
        long backupJob = save(new JobDto().setType("BACKUP").setSources(vms).setTargetStorageVid(vid(source)));
        for (int i = 0; i < 3; i++) {
            assertEquals(JobExecution.STATE.SUCCEEDED, run(backupJob).getState());
        }
        BackupRepository copies = repository(TAG + "-ret-copy");
        long copyJob = save(new JobDto().setType("BACKUP_COPY").setTargetStorageVid(vid(copies))
                .setSources(backups(source).stream().map(InventoryTypeService::toVid).toArray(String[]::new))
                .setOptions(Map.of("savepointRetentionMode", "EXACT", "maxSavepointCount", 2)));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(copyJob).getState());
        org.joda.time.DateTime now = DatetimeUtils.getCurrentDatetime();
        assertEquals("[1, 1]", backups(copies).stream().map(bo -> bo.getSavepoints().stream().filter(sp -> sp.getExpirationDate() != null
                && !sp.getExpirationDate().isAfter(now)).count()).toList().toString());
        ProgramInside.system(() -> {
            ProgramInside.bean(com.company.product.services.savepoint.core.KillExpiredSavepointService.class).killExpiredSavepoints();
            return null;
        });
        assertEquals("[2, 2]", backups(copies).stream().map(bo -> bo.getSavepoints().size()).toList().toString());
        assertEquals("[2, 2]", held(copies));
        // run again, the copy takes no point it copied before (nor one its retention removed)
        assertEquals(JobExecution.STATE.SUCCEEDED, run(copyJob).getState());
        assertEquals("[2, 2]", backups(copies).stream().map(bo -> bo.getSavepoints().size()).toList().toString());
    }

    /**
     * A recovery of web-01 saved with datastore2, the folder "vm" and its adapter (on "VM Network") mapped
     * to DPortGroup-Prod makes the VM there, as the program finds it after the refresh.
     */
    @Test
    void recoveryPutsTheVmOnItsDatastoreInItsFolderWithItsAdapterOnTheMappedNetwork() throws Exception {
        String[] web = new String[5];
        ProgramInside.system(() -> {
            gr.read(() -> {
                VirtualMachine vm = java.util.Arrays.stream(vms).map(v -> (VirtualMachine) com.company.product.services.inventory.core.InventoryUtils.get(gr, v))
                        .filter(v -> v.getName().equals("web-01")).findFirst().orElseThrow();
                web[0] = vid(vm);
                web[1] = vid(vm.getFolder());
                web[2] = vid(vm.getVirtualNics().get(0));
                web[3] = vm.getVirtualNics().get(0).getNicIdentifier();
                web[4] = vidOf(com.company.product.hypervisors.vmware.discovery.core.model.Network.class, "DPortGroup-Prod", vm.getDiscoveryItem());
            });
            return null;
        });
        BackupRepository own = repository(TAG + "-place");
        long backupJob = save(new JobDto().setType("BACKUP").setSources(new String[] {web[0]}).setTargetStorageVid(vid(own)));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(backupJob).getState());
        String bo = backups(own).stream().filter(b -> b.getName().equals("web-01")).map(VmwareBehindLicenceRunTest::vid).findFirst().orElseThrow();
        long recovery = save(new JobDto().setType("RECOVERY_VMS").setSources(new String[] {bo}).setTargetLuVid(otherHostVid)
                .setTargetStorageVid(datastoreVids[1]).setTargetVmFolderVid(web[1]).setObjectOptions(Map.of(bo, Map.of("componentMappings",
                        List.of(Map.of("sourceVid", web[2], "sourceIdentifier", web[3], "type", "NORMAL", "targetNetworkVid", web[4]))))));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(recovery).getState());
        assertEquals("datastore2 vm [DPortGroup-Prod]", ProgramInside.system(() -> {
            String[] placed = new String[1];
            gr.read(() -> {
                VirtualMachine vm = (VirtualMachine) com.company.product.services.inventory.core.InventoryUtils.get(gr, gr.getMultipleByAttribute(
                        JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, recovery)).get(0).getTargetVid());
                placed[0] = vm.getConfigLocation().getName() + " " + (vm.getFolder() == null ? null : vm.getFolder().getName()) + " " + vm.getNetworks();
            });
            return placed[0];
        }));
    }

    /**
     * A recovery of the backups of web-01 (on "VM Network") and db-01 (on DPortGroup-Prod) without a NIC
     * mapping, at their original place and on another host, gives each VM the adapter it was backed up with, on its
     * network, as the program finds it after the refresh. With the backed-up MAC, unless the job asks for new
     * MACs (the second recovery).
     */
    @Test
    void recoveryWithoutANicMappingGivesEachVmItsBackedUpAdapter() throws Exception {
        BackupRepository own = repository(TAG + "-nics");
        assertEquals(JobExecution.STATE.SUCCEEDED, run(save(new JobDto().setType("BACKUP").setSources(vms).setTargetStorageVid(vid(own)))).getState());
        String[] bos = backups(own).stream().map(VmwareBehindLicenceRunTest::vid).toArray(String[]::new);
        Map<String, String> backedUp = new java.util.HashMap<>();
        ProgramInside.system(() -> {
            gr.read(() -> java.util.Arrays.stream(vms).map(v -> (VirtualMachine) InventoryUtils.get(gr, v))
                    .forEach(vm -> backedUp.put(vm.getName(), vm.getVirtualNics().get(0).getMac())));
            return null;
        });
        for (String[] place : new String[][] {{hostVid, datastoreVids[0], "kept"}, {otherHostVid, datastoreVids[1], "new"}}) {
            long recovery = save(new JobDto().setType("RECOVERY_VMS").setSources(bos).setTargetLuVid(place[0]).setTargetStorageVid(place[1]));
            ProgramInside.system(() -> {
                gr.write(() -> gr.get(Job.class, recovery).getJobOptions().setGenerateMac("new".equals(place[2]) ? true : null));
                return null;
            });
            assertEquals(JobExecution.STATE.SUCCEEDED, run(recovery).getState());
            assertEquals("[db [DPortGroup-Prod] " + place[2] + ", web [VM Network] " + place[2] + "]", ProgramInside.system(() -> {
                TreeSet<String> made = new TreeSet<>();
                gr.read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, recovery)).forEach(jo -> {
                    VirtualMachine vm = InventoryUtils.get(gr, jo.getTargetVid());
                    made.add(vm.getName().split("-")[0] + " " + vm.getNetworks() + " "
                            + (vm.getVirtualNics().get(0).getMac().equals(backedUp.get(vm.getName().split("-recovered")[0])) ? "kept" : "new"));
                }));
                return made.toString();
            }));
        }
    }

    /**
     * A replication from the backups of two VMs makes each replica from its backup's newest recovery point
     * (with that point's disks), and its second run updates the same replicas. With network mapping on, each
     * replica has its point's adapter on the network the job's rules map it to (web-01's "VM Network" to DPortGroup-Prod,
     * db-01's DPortGroup-Prod to "VM Network").
     */
    @Test
    void replicationFromABackupWritesTheReplicaFromItsNewestPoint() throws Exception {
        BackupRepository br = repository(TAG + "-rfb");
        long backupJob = save(new JobDto().setType("BACKUP").setSources(vms).setTargetStorageVid(vid(br)));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(backupJob).getState());
        assertEquals(JobExecution.STATE.SUCCEEDED, run(backupJob).getState());
        long replication = save(new JobDto().setType("REPLICATION").setTargetLuVid(hostVid)
                .setSources(backups(br).stream().map(InventoryTypeService::toVid).toArray(String[]::new)));
        ProgramInside.system(() -> {
            List<String> rules = new ArrayList<>();
            for (String[] rule : new String[][] {{"VM Network", "DPortGroup-Prod"}, {"DPortGroup-Prod", "VM Network"}}) {
                String[] networks = new String[2];
                gr.read(() -> {
                    VmwareDiscoveryItem di = ((VirtualMachine) InventoryUtils.get(gr, vms[0])).getDiscoveryItem();
                    networks[0] = vidOf(com.company.product.hypervisors.vmware.discovery.core.model.Network.class, rule[0], di);
                    networks[1] = vidOf(com.company.product.hypervisors.vmware.discovery.core.model.Network.class, rule[1], di);
                });
                rules.add(ProgramInside.bean(NetworkMappingService.class).save(new SaveNetworkMappingRequest().setHvType(CommonConstants.HvType.VMWARE)
                        .setSourceNetworkVid(networks[0]).setTargetNetworkType(NetworkMapping.NETWORK_TYPE.NETWORK).setTargetNetworkVid(networks[1])).toString());
            }
            gr.write(() -> gr.get(Job.class, replication).getJobOptions().setNetworkMappingMode(JobOptions.NETWORK_MAPPING_MODE.ALWAYS)
                    .setNetworkMappingVidList(rules));
            return null;
        });
        List<String> replicas = null;
        for (int runs = 1; runs <= 2; runs++) {
            assertEquals(JobExecution.STATE.SUCCEEDED, run(replication).getState());
            // each object's newest point, its replica's MOR id, the host's MOR id
            List<String[]> made = ProgramInside.system(() -> {
                List<String[]> found = new ArrayList<>();
                gr.read(() -> gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, replication)).forEach(jo -> {
                    VirtualMachine replica = InventoryUtils.get(gr, jo.getTargetVid());
                    found.add(new String[] {((BackupObject) InventoryUtils.get(gr, jo.getSourceVid())).getLastSavepoint().getUuid(),
                            replica.getMorId(), replica.getHost().getMorId(), replica.getName().split("-")[0] + " " + replica.getNetworks()});
                }));
                return found;
            });
            assertEquals(2, made.size());
            if (replicas != null) {
                assertEquals(replicas, made.stream().map(m -> m[1]).toList(), "the second run updates the same replicas");
            }
            replicas = made.stream().map(m -> m[1]).toList();
            assertEquals("[db [VM Network], web [DPortGroup-Prod]]", new TreeSet<>(made.stream().map(m -> m[3]).toList()).toString());
            for (String[] m : made) {
                VmwareHostEmulator.EmulatedVm replica = VmwareHostEmulator.getVm(m[2], m[1]);
                assertEquals(m[0], replica.getSourceSavepoint());
                assertEquals(runs, replica.getRestorePoints().size());
            }
        }
    }

    /**
     * Copies that land in one repository at once each write its metadata (none loses its file to another's write), and
     * none loses what another wrote since it read the metadata.
     */
    @Test
    void copiesLandingInOneRepositoryAtOnceEachWriteItsMetadata() throws Exception {
        UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(TAG + "-writes").setType("LOCAL")
                .setPath(Files.createTempDirectory(TAG).toString());
        BackupEmulatorMetadata first = emulator.getMetadata(pbr).getOne();
        BackupEmulatorMetadata second = emulator.getMetadata(pbr).getOne();
        first.addOrUpdateObject(new VmwarePluginBackupObject().setUuid("web-01"));
        second.addOrUpdateObject(new VmwarePluginBackupObject().setUuid("db-01"));
        assertTrue(emulator.updateRepo(pbr, first).isSuccess() && emulator.updateRepo(pbr, second).isSuccess());
        assertEquals("[db-01, web-01]", new TreeSet<>(emulator.getMetadata(pbr).getOne().getMap().keySet()).toString());
        BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
        java.util.concurrent.ExecutorService copies = java.util.concurrent.Executors.newFixedThreadPool(8);
        try {
            for (java.util.concurrent.Future<Boolean> written : copies.invokeAll(java.util.Collections.nCopies(200,
                    (Callable<Boolean>) () -> emulator.updateRepo(pbr, metadata).isSuccess()))) {
                assertTrue(written.get());
            }
        } finally {
            copies.shutdown();
        }
    }

    /**
     * A backup with file indexing of two Windows VMs (db-01 and a second one made from it), run twice, writes
     * the index of each recovery point from the files of the VM's guest drive (its emulated host folder, system folders
     * left out), and the console's file search finds each matching file in each point.
     */
    @Test
    void backupWithFileIndexingWritesTheIndexOfEachRecoveryPoint() throws Exception {
        String name = TAG + "-idx";
        String vcHost = TAG + "-vc.lab.local";
        VsphereInventory.addVm(vcHost, "vm-" + name, name, "vm-101", null, true);
        String[] sources = ProgramInside.system(() -> {
            VmwareDiscoveryItem di = gr.getMultipleByAttribute(VmwareDiscoveryItem.class, null, "name", TAG + "-vc").get(0);
            ProgramInside.bean(VmwareDiscoveryService.class).refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            String[] vids = new String[2];
            gr.read(() -> {
                vids[0] = vidOf(VirtualMachine.class, "db-01", di);
                vids[1] = vidOf(VirtualMachine.class, name, di);
            });
            return vids;
        });
        write(TransporterServiceEmulator.getTransporterEmulatorFolder("10.0.1.11").toPath().resolve("files/" + name + "-dir/" + name + ".docx"), "x".repeat(42));
        write(TransporterServiceEmulator.getTransporterEmulatorFolder("10.0.1.11").toPath().resolve("files/Windows/" + name + ".docx"), "system");
        write(TransporterServiceEmulator.getTransporterEmulatorFolder(name).toPath().resolve("files/" + name + ".docx"), "seven b");
        long job = save(new JobDto().setType("BACKUP").setSources(sources).setTargetStorageVid(vid(repository(name))));
        ProgramInside.system(() -> {
            String credential = vid(gr.saveInNew(new Credential().setName(name).setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername("Administrator").setPassword("secret")));
            gr.write(() -> {
                Job saved = gr.get(Job.class, job);
                saved.getJobOptions().setFileIndexing(true);
                saved.getObjects().forEach(o -> o.setCredentialVid(credential));
            });
            return null;
        });
        assertEquals(JobExecution.STATE.SUCCEEDED, run(job).getState());
        assertEquals(JobExecution.STATE.SUCCEEDED, run(job).getState());

        JsonObject found = GlobalSearchFileIndexingTest.finished(RunningProgram.inside(), "\"" + name + ".docx\"");
        List<String> items = new ArrayList<>();
        java.util.Set<Long> points = new java.util.HashSet<>();
        for (JsonElement e : found.getAsJsonArray("list")) {
            JsonObject o = e.getAsJsonObject();
            items.add(o.get("savepointName").getAsString() + " " + o.get("path").getAsString() + " " + o.get("name").getAsString() + " " + o.get("size"));
            points.add(o.get("savepointId").getAsLong());
            assertTrue(o.get("modified").getAsLong() > 0, o.toString());
        }
        items.sort(null);
        assertEquals(List.of("db-01 C:\\" + name + "-dir " + name + ".docx 42", "db-01 C:\\" + name + "-dir " + name + ".docx 42",
                name + " C:\\ " + name + ".docx 7", name + " C:\\ " + name + ".docx 7"), items);
        assertEquals(4, points.size());
    }

    /**
     * A copy with a password writes its copies of plain backups encrypted with it, so they recover with that password
     * (and not with another); the backups stay plain.
     */
    @Test
    void backupCopyWithAPasswordWritesEncryptedCopiesOfPlainBackups() throws Exception {
        BackupRepository plain = repository(TAG + "-plain");
        assertEquals(JobExecution.STATE.SUCCEEDED, run(save(new JobDto().setType("BACKUP").setSources(vms).setTargetStorageVid(vid(plain)))).getState());
        long copyJob = save(new JobDto().setType("BACKUP_COPY").setSources(backups(plain).stream().map(InventoryTypeService::toVid)
                .toArray(String[]::new)).setTargetStorageVid(vid(repository(TAG + "-enc"))));
        SavepointEncryptionOptionsService encryption = ProgramInside.bean(SavepointEncryptionOptionsService.class);
        long[] passwords = ProgramInside.system(() -> {
            long[] ids = {gr.saveInNew(new Credential().setName(TAG + "-pw").setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD).setUsername("x").setPassword("Copy-1x")).getId(),
                    gr.saveInNew(new Credential().setName(TAG + "-other").setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD).setUsername("x").setPassword("Other-1x")).getId()};
            gr.write(() -> gr.get(Job.class, copyJob).getJobOptions().setBackupEncryptionMode(JobOptions.BACKUP_ENCRYPTION.NORMAL).setEncryptionPasswordId(ids[0]));
            return ids;
        });
        assertEquals(JobExecution.STATE.SUCCEEDED, run(copyJob).getState());
        List<BackupObject> copies = backups(ProgramInside.system(() -> gr.getMultipleByAttribute(BackupRepository.class, null, "name", TAG + "-enc").get(0)));
        assertEquals(2, copies.size());
        for (BackupObject bo : copies) {
            assertTrue(ProgramInside.system(() -> encryption.isMatchedPasswordSavepoint(bo.getLastSavepoint(), passwords[0])), bo.getName());
            assertFalse(ProgramInside.system(() -> encryption.isMatchedPasswordSavepoint(bo.getLastSavepoint(), passwords[1])), bo.getName());
        }
        assertFalse(ProgramInside.system(() -> encryption.isEncrypted(backups(plain).get(0).getLastSavepoint())));
    }

    /**
     * A tape copy that always starts a new tape writes each run onto an empty cartridge of its pool; the third stays
     * empty.
     */
    @Test
    void tapeCopyAlwaysStartingANewTapeWritesEachRunOnAnEmptyCartridge() throws Exception {
        BackupRepository source = repository(TAG + "-nt");
        long backupJob = save(new JobDto().setType("BACKUP").setSources(vms).setTargetStorageVid(vid(source)));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(backupJob).getState());
        long copyJob = tapeCopy(source, TAG + "-nt", "N", JobOptions.TAPE_APPENDING.ALWAYS_START_WITH_NEW_TAPE);
        assertEquals(JobExecution.STATE.SUCCEEDED, run(copyJob).getState());
        assertEquals(JobExecution.STATE.SUCCEEDED, run(backupJob).getState());
        assertEquals(JobExecution.STATE.SUCCEEDED, run(copyJob).getState());
        assertEquals("[2, 2, 0]", tapeParts("N"));
    }

    /**
     * A tape copy that starts full backups with a new tape writes each run of full backups onto an empty cartridge, and
     * appends a run that copies incremental ones to the cartridge the run before wrote to.
     */
    @Test
    void tapeCopyStartingFullBackupsWithANewTapeAppendsIncrementalsToThePreviousCartridge() throws Exception {
        BackupRepository source = repository(TAG + "-sf");
        ProgramInside.system(() -> {
            gr.write(() -> gr.get(BackupRepository.class, source.getId()).setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS));
            return null;
        });
        long backupJob = save(new JobDto().setType("BACKUP").setSources(vms).setTargetStorageVid(vid(source)));
        assertEquals(JobExecution.STATE.SUCCEEDED, run(backupJob).getState());
        long copyJob = tapeCopy(source, TAG + "-sf", "F", JobOptions.TAPE_APPENDING.START_FULL_BACKUP_WITH_NEW_TAPE);
        // the full points, a full backup's points, then incremental ones
        assertEquals(JobExecution.STATE.SUCCEEDED, run(copyJob).getState());
        assertEquals(JobExecution.STATE.SUCCEEDED, run(backupJob, false, JobRunTask.BACKUP_TYPE.FULL).getState());
        assertEquals(JobExecution.STATE.SUCCEEDED, run(copyJob).getState());
        assertEquals(JobExecution.STATE.SUCCEEDED, run(backupJob).getState());
        assertEquals(JobExecution.STATE.SUCCEEDED, run(copyJob).getState());
        assertEquals("[2, 4, 0]", tapeParts("F"));
    }

    /**
     * A copy of the repository's backups to a pool of three blank cartridges (barcodes of the given letter, see
     * {@link #tapeParts}) in the repository's library, appending to tape as asked.
     */
    private static long tapeCopy(BackupRepository source, String repository, String letter, JobOptions.TAPE_APPENDING appending)
            throws Exception {
        long copyJob = save(new JobDto().setType("BACKUP_COPY").setSources(backups(source).stream().map(InventoryTypeService::toVid)
                .toArray(String[]::new)).setTargetStorageVid(vid(pool(repository, barcodes(letter)))));
        ProgramInside.system(() -> {
            gr.write(() -> gr.get(Job.class, copyJob).getJobOptions().setTapeAppending(appending));
            return null;
        });
        return copyJob;
    }

    /** The tape parts written on each of the three cartridges with barcodes of that letter. */
    private static String tapeParts(String letter) throws Exception {
        TapeCartridgeService cartridges = ProgramInside.bean(TapeCartridgeService.class);
        List<Integer> written = new ArrayList<>();
        for (String barcode : barcodes(letter)) {
            written.add(ProgramInside.system(() -> gr.getMultipleByAttribute(TapeBackup.class, null, TapeBackup.FIELD_TAPE_CARTRIDGE,
                    cartridges.getByBarcode(barcode))).size());
        }
        return written.toString();
    }

    private static String[] barcodes(String letter) {
        return new String[] {letter + "1" + TAG.substring(TAG.length() - 5), letter + "2" + TAG.substring(TAG.length() - 5),
                letter + "3" + TAG.substring(TAG.length() - 5)};
    }

    /**
     * A media pool of blank cartridges with these barcodes, in an (emulated) library on the transporter of the
     * repository of that name.
     */
    private static TapeMediaPool pool(String repository, String... barcodes) throws Exception {
        TransporterHost th = ProgramInside.system(() -> gr.getMultipleByAttribute(TransporterHost.class, null, "name", repository + "-tr").get(0));
        Path tapes = Path.of(UniversalTapeServiceEmulator.getTapeEmulatorFolder(th.getHost()));
        write(tapes.resolve("library_1/library.txt"), "{\"identifier\":{\"uuid\":\"" + repository + "-lib\",\"path\":\"library_1\"},\"vendor\":\"EMU\"}");
        write(tapes.resolve("library_1/drive_0/drive.txt"), "{\"identifier\":{\"uuid\":\"" + repository + "-drv\",\"path\":\"drive_0\"},\"vendor\":\"EMU\"}");
        for (int i = 0; i < barcodes.length; i++) {
            write(tapes.resolve("library_1/slot_normal_" + (i + 1) + "/cartridge.txt"), "{\"cartridge\":{\"identifier\":{\"uuid\":\"" + repository
                    + "-c" + i + "\",\"barcode\":\"" + barcodes[i] + "\"},\"content\":\"EMPTY\",\"accessType\":\"RW\"},\"backupObjects\":[]}");
        }
        TapeDeviceFacade devices = ProgramInside.bean(TapeDeviceFacade.class);
        TapeDeviceDto library = ProgramInside.system(() -> devices.create(new SaveTapeDeviceRequestDto().setType(ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY)
                .setName(repository).setTransporterId(th.getId()).setChanger(devices.listPhysicalDevices(th.getId()).getLibraries().get(0))));
        for (long end = System.currentTimeMillis() + 60_000; !Boolean.TRUE.equals(ProgramInside.system(() -> devices.getDeviceInfo(
                ApiConstants.TAPE_DEVICE_TYPE.TAPE_LIBRARY, library.getId())).getAttached()) && System.currentTimeMillis() < end; ) {
            Thread.sleep(300);
        }
        return ProgramInside.system(() -> {
            TapeMediaPool[] saved = new TapeMediaPool[1];
            gr.write(() -> {
                saved[0] = gr.save(new TapeMediaPool().setName(repository).setAutoAddFreeTapes(false).setAdded(DatetimeUtils.getCurrentDatetime()));
                for (String barcode : barcodes) {
                    gr.save(ProgramInside.bean(TapeCartridgeService.class).getByBarcode(barcode).setMediaPool(saved[0]));
                }
            });
            return saved[0];
        });
    }

    /** The VM the job's (first) object made, with its host. */
    private static VirtualMachine target(long jobId) throws Exception {
        return ProgramInside.system(() -> {
            VirtualMachine[] vm = new VirtualMachine[1];
            gr.read(() -> {
                String targetVid = gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, gr.get(Job.class, jobId)).get(0).getTargetVid();
                vm[0] = (VirtualMachine) com.company.product.services.inventory.core.InventoryUtils.get(gr, targetVid);
                gr.initialize(vm[0].getHost());
            });
            return vm[0];
        });
    }

    /** The recovery points of each backup that the (emulated) repository's metadata holds. */
    private static String held(BackupRepository br) {
        return new UniversalRepositoryServiceEmulator(null, null, null).getMetadata(new PluginBackupRepository().setUuid(br.getUuid())
                .setType("LOCAL").setPath(br.getPath())).getOne().getBackupObjects().stream().map(bo -> bo.getSavepoints().size()).toList().toString();
    }

    private static void write(Path file, String content) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String vid(Object item) {
        return InventoryTypeService.toVid(item);
    }

    private static List<BackupObject> backups(BackupRepository br) throws Exception {
        return ProgramInside.system(() -> {
            List<BackupObject>[] found = new List[1];
            gr.read(() -> {
                found[0] = gr.getMultipleByAttribute(BackupObject.class, null, "repository", gr.get(BackupRepository.class, br.getId()));
                found[0].forEach(bo -> assertNotNull(bo.getLastSavepoint(), bo.getName() + " has a recovery point"));
            });
            return found[0];
        });
    }

    private static TreeSet<String> names(List<BackupObject> bos) {
        TreeSet<String> names = new TreeSet<>();
        bos.forEach(bo -> names.add(bo.getName()));
        return names;
    }

    /**
     * Saves the job through the job facade (its options left as the facade sets them); the inventory check (ICT) after
     * a vCenter and a repository refresh then maps the disks and NICs of its VMs.
     */
    private static long save(JobDto dto) throws Exception {
        return ProgramInside.system(() -> {
            long id = ProgramInside.bean(JobFacade.class).save(dto.setName(TAG + "-" + dto.getType() + "-" + System.nanoTime())
                    .setHvType("VMWARE"));
            for (IctService.REASON reason : new IctService.REASON[] {IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                    IctService.REASON.AFTER_REPOSITORY_DISCOVERY}) {
                ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(reason, CommonConstants.HvType.VMWARE));
            }
            return id;
        });
    }

    /** The VMs that flash boots had booted when they waited to be stopped: job id to the VM's host. */
    private static final Map<Long, String> BOOTED = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Runs the job from the run engine's queue (as JobService.run does after canRun), its job objects from the
     * action after their preconditions, and returns its execution once it ended and the engine let the job go. A flash
     * boot keeps its VM running until it is stopped: once it waits for that, its VM is noted and the run stopped (the
     * call JobService.stop makes after the facade's licence check).
     */
    private static JobExecution run(long jobId) throws Exception {
        return run(jobId, false);
    }

    /** As run(jobId), or queued as the job's first schedule queues it when due (scheduled). */
    private static JobExecution run(long jobId, boolean scheduled) throws Exception {
        return run(jobId, scheduled, null);
    }

    /** As run(jobId, scheduled), of the backup type asked (a FULL one as the console's run of a full backup). */
    private static JobExecution run(long jobId, boolean scheduled, JobRunTask.BACKUP_TYPE backupType) throws Exception {
        Job job = ProgramInside.system(() -> gr.get(Job.class, jobId));
        int runs = ProgramInside.system(() -> gr.getMultipleByAttribute(JobExecution.class, null, "job", job)).size();
        return withoutPreconditions(job, () -> {
            JobExecutionService executions = ProgramInside.bean(JobExecutionService.class);
            ProgramInside.system(() -> {
                if (scheduled) {
                    gr.read(() -> ProgramInside.bean(JobSchedulingService.class).queueScheduledRun(gr.get(Job.class, jobId),
                            gr.get(Job.class, jobId).getJobSchedules().get(0), org.joda.time.DateTime.now()));
                    return null;
                }
                executions.queue(new JobRunTask().setType(JobRunTask.TYPE.RUN).setJob(job).setAccountInfo(BasicAccountInfo.createSystem())
                        .setInitiatedByInfo(BasicAccountInfo.createCurrent()).setBackupType(backupType).setScheduled(false).setRunType(JobRunTask.RUN_TYPE.ALL)
                        .setResume(false));
                return null;
            });
            for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
                if (!BOOTED.containsKey(jobId) && "WaitForFlashBootStop".equals(executions.getCurrentActionName(job))) {
                    BOOTED.put(jobId, target(jobId).getHost().getName());
                    ProgramInside.system(() -> {
                        ProgramInside.bean(JobService.class).stop(new StopJobRequest().setJobIds(new Long[] {jobId}));
                        return null;
                    });
                }
                JobExecution je = ProgramInside.system(() -> gr.getMultipleByAttribute(JobExecution.class, Restriction.asc("id"), "job", job))
                        .stream().skip(runs).findFirst().orElse(null);
                if (je != null && JobExecution.STATE.isTerminal(je.getState()) && !executions.isRunningNow(job)) {
                    return je;
                }
            }
            throw new AssertionError("the run did not end in time");
        });
    }

    /** The job objects' action chains of the job's type, as the run engine builds them, without their preconditions. */
    public static <T> T withoutPreconditions(Job job, Callable<T> work) throws Exception {
        return without(job, action -> action instanceof AbstractEnforcePreconditions, work);
    }

    /** The job objects' action chains of the job's type, as the run engine builds them, without the actions left out. */
    @SuppressWarnings("unchecked")
    public static <T> T without(Job job, java.util.function.Predicate<Object> leftOut, Callable<T> work) throws Exception {
        Field field = JobRunnerService.class.getDeclaredField("jobObjectStrategyMap");
        field.setAccessible(true);
        Object engineService = ProgramInside.bean(JobRunnerService.class);
        if (org.springframework.aop.support.AopUtils.isAopProxy(engineService)) {
            engineService = ((org.springframework.aop.framework.Advised) engineService).getTargetSource().getTarget();
        }
        Map<String, JobObjectRunStrategy> strategies = (Map<String, JobObjectRunStrategy>) field.get(engineService);
        String key = job.getType() + "_" + job.getHvType();
        JobObjectRunStrategy engine = strategies.get(key);
        strategies.put(key, new JobObjectRunStrategy() {
            @Override
            public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE type, SourceObject so, JobRunContext context) {
                GetJobObjectActionsResponse actions = engine.getJobObjectActions(type, so, context);
                actions.getMainRunActions().removeIf(leftOut);
                return actions;
            }

            @Override
            public boolean hasDataCopy() {
                return engine.hasDataCopy();
            }

            @Override
            public void onProcessingSkipped(JobRunContext context, String vid,
                                            com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo info,
                                            com.company.product.services.job.executionStep.model.JobExecutionStep.STATE state) {
                engine.onProcessingSkipped(context, vid, info, state);
            }

            @Override
            public Boolean shouldRetryOnWaitingResponse(JobObjectRunContext context) {
                return engine.shouldRetryOnWaitingResponse(context);
            }
        });
        try {
            return work.call();
        } finally {
            strategies.put(key, engine);
        }
    }
}
