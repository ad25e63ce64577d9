/*
 * Runs the Hyper-V job service built by the debug plugin factory through whole jobs and checks
 * what each job leaves behind on the emulated host, repository and tape cartridge. Each test
 * builds a job and passes it to the shared run helper. That helper appends every progress report
 * to a list the caller owns and records the ids of posted notifications. The test then reads the
 * last report to get the machine identifier it needs next, for a rerun, a discard, a last tape
 * pass or a HypervService.findVirtualMachine lookup. Three of the four tests end with a savepoint
 * the source lacks and expect FAILED with exactly one error18 event.
 */
package com.company.product.emulation.plugin.hyperv.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.plugins.hyperv.job.backup.HypervBackupJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.HypervBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.HypervBackupRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.HypervTapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.backup.HypervTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.HypervVmBootFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.recovery.flash.HypervVmBootJob;
import com.company.product.api.plugin.plugins.hyperv.job.replication.HypervReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.hyperv.job.replication.HypervReplicationJob;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginBackupObject;
import com.company.product.api.plugin.plugins.hyperv.repository.model.HypervPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeServiceEmulator;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.services.HypervService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * A replication and a flash boot on the Hyper-V job emulator (made by the debug plugin factory): the
 * replica is kept on the emulated target host with a restore point per run; a flash boot makes the machine of a
 * savepoint and a discard removes it; a backup writes the machine's disks into the repository as a savepoint and the
 * recovery from it makes the machine.
 */
class HypervJobEmulatorServiceTest {

    /**
     * One logger serves both the default and the dump channel. The instance is static and holds no
     * state, so every test's plugin and the repository emulators share it.
     */
    private static final LogService LOGS = new LogService() {
        public org.slf4j.Logger getDefaultLogger() { return LoggerFactory.getLogger(HypervJobEmulatorServiceTest.class); }
        public org.slf4j.Logger getDumpLogger() { return getDefaultLogger(); }
    };
    /**
     * All jobs in the class target this host, and connectHost registers it once before any test
     * runs.
     */
    private static final String HOST = "hv-02.lab.local";

    /**
     * JUnit injects a fresh temporary directory into this instance field for each test.
     * Repositories and the tape folder are resolved under it, so one test's files never reach
     * another.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void connectHost() throws Exception {
        new HypervService(HOST, 5985, "LAB\\administrator", "secret").close(); // the stand-in knows a host once connected
    }

    @Test
    void replicationAndFlashBoot() throws Exception {
        // A new factory is made by reflection from the configured debug factory class in each
        // test, so each test gets its own plugin instance.
        PluginFactory factory = (PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance();
        // setLogService returns the plugin, which allows the job service to be fetched in the same
        // chain.
        JobService jobs = factory.createPlugin(PluginConstants.PLUGIN_TYPE.HYPERV).setLogService(LOGS).getJobService();

        // This first run sets no target VM, so the finished report must supply a new replica
        // identifier; two disks are processed.
        HypervReplicationJob replication = new HypervReplicationJob().setName("rep").setSourceHost("hv-01.lab.local")
                .setSourceVm(new JobObjectInfo("5F1C0D2E-0000-4000-8000-000000000001", "sql-01")).setTargetHost(HOST)
                .setTargetVmName("sql-01_replica").setDisksToProcess(2);
        List<JobStateInfo> reports = new ArrayList<>();
        assertEquals(CallResult.RESULT.OK, run(jobs, replication, reports, null).getResult());
        // The final report is cast to the replication finished type; if the job ends with any
        // other report type, this throws ClassCastException.
        String replica = ((HypervReplicationFinishedJobStateInfo) reports.getLast()).getReplicaVmIdentifier();
        // The return value is discarded on purpose: UUID.fromString throws
        // IllegalArgumentException unless the identifier has UUID form, which fails the test.
        UUID.fromString(replica);
        // The second run names the existing replica as its target, and the next assertion checks
        // that the same identifier comes back instead of a new machine.
        replication.setTargetVm(new JobObjectInfo(replica, "sql-01_replica"));
        assertEquals(CallResult.RESULT.OK, run(jobs, replication, reports, null).getResult());
        assertEquals(replica, ((HypervReplicationFinishedJobStateInfo) reports.getLast()).getReplicaVmIdentifier());
        Msvm_ComputerSystem vm = HypervService.findVirtualMachine(HOST, replica);
        assertEquals("sql-01_replica", vm.getElementName());
        assertEquals(Msvm_ComputerSystem.ENABLED_STATE_DISABLED, vm.getEnabledState());
        // Two runs into the same replica give two snapshots, one restore point per run, and the
        // replica is left powered off.
        assertEquals(2, vm.getSnapshots().size());

        // flash boot of a savepoint of an emulated repository, then its discard
        PluginBackupRepository repo = new PluginBackupRepository().setUuid(UUID.randomUUID().toString()).setType("LOCAL")
                .setPath(dir.resolve("repo").toString()).setDataStorageType(RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);
        // The two null constructor arguments are not needed to read and write a local repository.
        // getMetadata(...).getOne() loads the repository's current metadata so it can be changed
        // and written back.
        UniversalRepositoryServiceEmulator repositories = new UniversalRepositoryServiceEmulator(LOGS, null, null);
        BackupEmulatorMetadata metadata = repositories.getMetadata(repo).getOne();
        HypervPluginSavepoint sp = new HypervPluginSavepoint();
        sp.setUuid("sp-h1").setCreated(new DateTime(2026, 12, 2, 8, 0));
        // List.of is immutable, so the savepoint list is wrapped in an ArrayList to keep it
        // mutable.
        HypervPluginBackupObject bo = new HypervPluginBackupObject().setSavepoints(new ArrayList<>(List.of(sp)));
        bo.setUuid("bo-h1");
        metadata.addOrUpdateObject(bo);
        // The savepoint exists for the boot job only once updateRepo has written the changed
        // metadata back to the repository.
        assertTrue(repositories.updateRepo(repo, metadata).isSuccess());
        // With setPowerVmOn(true) the booted machine must report ENABLED, which the assertion
        // after the run checks.
        HypervVmBootJob boot = new HypervVmBootJob().setName("boot").setSourceBackupRepository(repo).setBackupObjectUuid("bo-h1")
                .setSavepointUuid("sp-h1").setTargetHost(HOST).setTargetVmName("sql-01_boot").setPowerVmOn(true);
        assertEquals(CallResult.RESULT.OK, run(jobs, boot, reports, null).getResult());
        String booted = ((HypervVmBootFinishedJobStateInfo) reports.getLast()).getRecoveredVmIdentifier();
        assertEquals(Msvm_ComputerSystem.ENABLED_STATE_ENABLED, HypervService.findVirtualMachine(HOST, booted).getEnabledState());
        // Setting destroy together with the booted machine as target turns the same job into a
        // discard, and afterwards the lookup must return null.
        boot.setDestroy(true).setTargetVm(new JobObjectInfo(booted, "sql-01_boot"));
        assertEquals(CallResult.RESULT.OK, run(jobs, boot, reports, null).getResult());
        assertNull(HypervService.findVirtualMachine(HOST, booted));

        // a savepoint the repository does not hold: the boot fails, cannot be retried, and says why
        List<NotificationService.ID> events = new ArrayList<>();
        // The chained setters return the job, so it is passed inline. Destroy is switched back off
        // so this run is a boot of the unknown savepoint sp-x. A non-null events list makes posted
        // notifications get recorded.
        CallResult missing = run(jobs, boot.setDestroy(false).setSavepointUuid("sp-x"), reports, events);
        assertEquals(CallResult.RESULT.FAILED, missing.getResult());
        // Comparing whole lists checks both the count and the identity of the notifications:
        // exactly one error18.
        assertEquals(List.of(NotificationService.ID.error18), events);
    }

    @Test
    void backupThenRecoveryFromIt() throws Exception {
        PluginFactory factory = (PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance();
        JobService jobs = factory.createPlugin(PluginConstants.PLUGIN_TYPE.HYPERV).setLogService(LOGS).getJobService();
        // This repository sits in the test's own temp directory, so it starts empty.
        PluginBackupRepository repo = new PluginBackupRepository().setUuid(UUID.randomUUID().toString()).setType("LOCAL")
                .setPath(dir.resolve("repo").toString()).setDataStorageType(RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);

        // The backup covers one disk, identified as file-01.vhdx with a capacity of 2048 KB.
        HypervBackupJob backup = new HypervBackupJob().setName("hv-backup").setSourceHost("hv-01.lab.local")
                .setSourceVm(new JobObjectInfo("5F1C0D2E-0000-4000-8000-000000000002", "file-01")).setTargetBackupRepository(repo)
                .setDisks(List.of(new PboDisk().setIdentifier("file-01.vhdx").setCapacityKb(2048L)));
        List<JobStateInfo> reports = new ArrayList<>();
        assertEquals(CallResult.RESULT.OK, run(jobs, backup, reports, null).getResult());
        BackupFinishedJobStateInfo done = (BackupFinishedJobStateInfo) reports.getLast();
        String bo = done.getBackupObject().getUuid();
        // The test takes the first savepoint uuid of the finished report as the one this single
        // run created.
        String sp = done.getSavepointUuids()[0];
        // A separate emulator instance queries the same repository, so the check sees what the
        // backup wrote rather than anything held inside the job service.
        HypervPluginBackupObject listed = (HypervPluginBackupObject) new UniversalRepositoryServiceEmulator(LOGS, null, null)
                .query(repo).getBackupObjects().get(0);
        assertEquals(sp, listed.getSavepoints().get(0).getUuid());
        // Disk data is stored as repository/data/<backup object>/<savepoint>/disk<index>_<disk
        // identifier>.img. For the single disk here that is index 0, giving
        // disk0_file-01.vhdx.img.
        assertTrue(Files.isRegularFile(dir.resolve("repo/repository/data").resolve(bo).resolve(sp).resolve("disk0_file-01.vhdx.img")));

        HypervBackupRecoveryJob recovery = new HypervBackupRecoveryJob().setName("hv-rec").setSourceBackupRepository(repo)
                .setSourceBackupObject(new JobObjectInfo(bo, "file-01")).setSourceSavepointIdentifier(sp)
                .setTargetHost(HOST).setTargetVmName("file-01_restored").setPowerVmOn(true);
        // The recovery names the backup object and savepoint from the backup, and with power-on
        // set the new machine must come up ENABLED.
        assertEquals(CallResult.RESULT.OK, run(jobs, recovery, reports, null).getResult());
        String made = ((HypervBackupRecoveryFinishedJobStateInfo) reports.getLast()).getRecoveredVmIdentifier();
        Msvm_ComputerSystem vm = HypervService.findVirtualMachine(HOST, made);
        assertEquals("file-01_restored", vm.getElementName());
        assertEquals(Msvm_ComputerSystem.ENABLED_STATE_ENABLED, vm.getEnabledState());

        // a savepoint the repository does not hold: the recovery fails for good, makes no machine, says why
        List<NotificationService.ID> events = new ArrayList<>();
        // Only the savepoint identifier changes. The same reports list keeps growing, so getLast
        // now returns this run's report.
        CallResult missing = run(jobs, recovery.setSourceSavepointIdentifier("sp-x"), reports, events);
        assertEquals(CallResult.RESULT.FAILED, missing.getResult());
        // A failure from a missing savepoint must not be retryable.
        assertFalse(missing.canRetry());
        // A finished report is still delivered on failure, and its recovered machine identifier is
        // null because no machine was made.
        assertNull(((HypervBackupRecoveryFinishedJobStateInfo) reports.getLast()).getRecoveredVmIdentifier());
        assertEquals(List.of(NotificationService.ID.error18), events);
    }

    @Test
    void recoveryFromTapeKeepsTheMachineOfTheChain() throws Exception {
        // The tape emulator's folder is set through a JVM-wide system property before the factory
        // is built. The finally block clears it so it does not leak into other tests.
        System.setProperty("tape.emulator.folder", dir.resolve("tape").toString());
        try {
            JobService jobs = ((PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance())
                    .createPlugin(PluginConstants.PLUGIN_TYPE.HYPERV).setLogService(LOGS).getJobService();
            // a cartridge in an emulated drive with a Hyper-V backup of two savepoints
            Path drive = Files.createDirectories(dir.resolve("tape/203.0.113.7/stdrive_1"));
            // The cartridge descriptor written into the drive folder gives the cartridge a uuid
            // and barcode and marks its content SUPPORTED.
            Files.writeString(drive.resolve("cartridge.txt"),
                    "{\"cartridge\":{\"identifier\":{\"uuid\":\"cart-h\",\"barcode\":\"BC0011\"},\"content\":\"SUPPORTED\"}}");
            PluginTapeStandaloneDriveBackupLocation tape = new PluginTapeStandaloneDriveBackupLocation()
                    .setDrive(new PluginTapeDriveIdentifier("sd-1", "stdrive_1", null));
            tape.setHostInfo(new TransporterHostInfo().setHost("203.0.113.7"));
            HypervPluginBackupObject bo = new HypervPluginBackupObject();
            bo.setUuid("bo-tape");
            // The chain holds two savepoints: the first pass recovers sp-t1 and the last pass
            // recovers sp-t2.
            for (String uuid : List.of("sp-t1", "sp-t2")) {
                HypervPluginSavepoint sp = new HypervPluginSavepoint();
                sp.setUuid(uuid).setCreated(new DateTime(2026, 12, 3, 8, 0));
                bo.getSavepoints().add(sp);
            }
            // The cartridge metadata is read, the backup object is added, and then the metadata is
            // written back. Without updateRepo the jobs would not find the object.
            UniversalTapeServiceEmulator.TapeCartridgeEmulator cartridge = UniversalTapeServiceEmulator.getMetadata(tape);
            cartridge.addOrUpdateBackupObject(bo);
            UniversalTapeServiceEmulator.updateRepo(tape, cartridge);

            // the first pass makes the machine (powered off until the last recovery point)
            List<JobStateInfo> reports = new ArrayList<>();
            // Power-on is requested, but this is not the last recovery point, so the assertion
            // below expects the machine to stay DISABLED. The target path and the
            // adapter-to-switch mapping are checked after the run.
            HypervTapeBackupRecoveryJob first = new HypervTapeBackupRecoveryJob().setName("tape-rec").setSourceBackupDataStorage(tape)
                    .setSourceBackupObject(new JobObjectInfo("bo-tape", "app-01")).setSourceSavepointIdentifier("sp-t1")
                    .setTargetHost(HOST).setTargetVmName("app-01_restored").setPowerVmOn(true)
                    .setTargetPath("D:\\Restored").setVnicMapping(Map.of("00155D010203", "switch-dmz"));
            assertEquals(CallResult.RESULT.OK, run(jobs, first, reports, null).getResult());
            String made = ((HypervTapeBackupRecoveryFinishedJobStateInfo) reports.getLast()).getRecoveredVmIdentifier();
            assertEquals(Msvm_ComputerSystem.ENABLED_STATE_DISABLED, HypervService.findVirtualMachine(HOST, made).getEnabledState());
            // in the job's folder, its adapter on the switch the NIC mapping names
            Msvm_ComputerSystem vm = HypervService.findVirtualMachine(HOST, made);
            // Two checks are folded into one string. The first part is "true" when the first
            // virtual disk's path begins with the target path plus a backslash. The second part is
            // the switch of the first network adapter, which must be the switch the mapping gives.
            assertEquals("true switch-dmz", vm.getVirtualHardDisks().get(0).getHostResource().startsWith("D:\\Restored\\") + " "
                    + vm.getNetworkAdapters().stream().map(nic -> nic.getSwitchId()).findFirst().orElse(null));
            // the last pass writes into the machine of the custom state
            HypervTapeBackupRecoveryJob last = new HypervTapeBackupRecoveryJob().setName("tape-rec").setSourceBackupDataStorage(tape)
                    .setSourceBackupObject(new JobObjectInfo("bo-tape", "app-01")).setSourceSavepointIdentifier("sp-t2")
                    .setTargetHost(HOST).setTargetVmName("app-01_restored").setLastRecoveryPoint(true);
            // The custom state carries the first pass's machine identifier as bytes in the
            // platform default charset. The assertions then expect this pass to report and rename
            // that same machine.
            last.setCustomState(made.getBytes());
            assertEquals(CallResult.RESULT.OK, run(jobs, last, reports, null).getResult());
            assertEquals(made, ((HypervTapeBackupRecoveryFinishedJobStateInfo) reports.getLast()).getRecoveredVmIdentifier());
            assertEquals("app-01_restored", HypervService.findVirtualMachine(HOST, made).getElementName());

            // a savepoint the cartridge does not hold: fails for good, makes no machine, says why
            List<NotificationService.ID> events = new ArrayList<>();
            // last still carries the last-point flag and the custom state; only the savepoint
            // changes, to one the cartridge lacks.
            CallResult missing = run(jobs, last.setSourceSavepointIdentifier("sp-x"), reports, events);
            assertEquals(CallResult.RESULT.FAILED, missing.getResult());
            assertFalse(missing.canRetry());
            assertNull(((HypervTapeBackupRecoveryFinishedJobStateInfo) reports.getLast()).getRecoveredVmIdentifier());
            // As with the repository cases, a missing savepoint yields one error18 notification
            // and no machine identifier.
            assertEquals(List.of(NotificationService.ID.error18), events);
        } finally {
            // Clearing the property in finally means a failed assertion still restores the JVM's
            // properties.
            System.clearProperty("tape.emulator.folder");
        }
    }

    @Test
    void recoveryFromTapeStartsTheMachineOfTheChainAtItsLastPoint() throws Exception {
        // A different drive host folder is used here, so this cartridge is kept apart from the one
        // in the other tape test.
        System.setProperty("tape.emulator.folder", dir.resolve("tape").toString());
        try {
            JobService jobs = ((PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance())
                    .createPlugin(PluginConstants.PLUGIN_TYPE.HYPERV).setLogService(LOGS).getJobService();
            Files.writeString(Files.createDirectories(dir.resolve("tape/203.0.113.8/stdrive_1")).resolve("cartridge.txt"),
                    "{\"cartridge\":{\"identifier\":{\"uuid\":\"cart-p\",\"barcode\":\"BC0012\"},\"content\":\"SUPPORTED\"}}");
            PluginTapeStandaloneDriveBackupLocation tape = new PluginTapeStandaloneDriveBackupLocation()
                    .setDrive(new PluginTapeDriveIdentifier("sd-1", "stdrive_1", null));
            tape.setHostInfo(new TransporterHostInfo().setHost("203.0.113.8"));
            HypervPluginBackupObject bo = new HypervPluginBackupObject();
            bo.setUuid("bo-power");
            HypervPluginSavepoint sp = new HypervPluginSavepoint();
            sp.setUuid("sp-p1").setCreated(new DateTime(2026, 12, 3, 8, 0));
            bo.getSavepoints().add(sp);
            UniversalTapeServiceEmulator.TapeCartridgeEmulator cartridge = UniversalTapeServiceEmulator.getMetadata(tape);
            cartridge.addOrUpdateBackupObject(bo);
            UniversalTapeServiceEmulator.updateRepo(tape, cartridge);

            // the first pass of a chain makes the machine powered off, the last pass writes into it and asks for power-on
            List<JobStateInfo> reports = new ArrayList<>();
            // With only one savepoint, the same job object is run twice as the first and the last
            // pass of a chain.
            HypervTapeBackupRecoveryJob pass = new HypervTapeBackupRecoveryJob().setName("tape-rec").setSourceBackupDataStorage(tape)
                    .setSourceBackupObject(new JobObjectInfo("bo-power", "web-01")).setSourceSavepointIdentifier("sp-p1")
                    .setTargetHost(HOST).setTargetVmName("web-01_restored").setPowerVmOn(true);
            // The first pass is not marked last, so the machine is made but not yet powered on,
            // even though power-on was requested.
            assertEquals(CallResult.RESULT.OK, run(jobs, pass, reports, null).getResult());
            String made = ((HypervTapeBackupRecoveryFinishedJobStateInfo) reports.getLast()).getRecoveredVmIdentifier();
            // Marking the pass last and passing the machine's identifier as custom state makes the
            // second run write into that machine. Because power-on was set from the start, it must
            // now be ENABLED.
            pass.setLastRecoveryPoint(true).setCustomState(made.getBytes());
            assertEquals(CallResult.RESULT.OK, run(jobs, pass, reports, null).getResult());
            assertEquals(Msvm_ComputerSystem.ENABLED_STATE_ENABLED, HypervService.findVirtualMachine(HOST, made).getEnabledState());
        } finally {
            System.clearProperty("tape.emulator.folder");
        }
    }

    /**
     * Runs one job and returns its CallResult. The caller reads the reports and events right
     * after, so this relies on execute returning once the job has finished. reports must not be
     * null; events may be null to ignore notifications.
     */
    private static CallResult run(JobService jobs, com.company.product.api.plugin.features.job.model.Job job,
            List<JobStateInfo> reports, List<NotificationService.ID> events) throws Exception {
        JobProgressListener progress = new JobProgressListener() {
            // ArrayList.add always returns true, so every report is accepted.
            public boolean report(JobStateInfo s) { return reports.add(s); }
            // This returns null until the first report arrives, and the newest report after that.
            public JobStateInfo getLastReport() { return reports.isEmpty() ? null : reports.getLast(); }
            // Transport modes are not checked by these tests and are ignored.
            public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> m, boolean s) { }
        };
        PluginEventListener posted = new PluginEventListener() {
            // Each holder keeps the id of the event it was created for. Its severity and instance
            // are null, and post records the id only when an events list was given.
            public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
                return new PluginEventHolder() {
                    public NotificationService.ID getId() { return id; }
                    public NotificationService.SEVERITY getSeverity() { return null; }
                    public Object getInstance() { return null; }
                    public void post() { if (events != null) events.add(id); }
                };
            }
            // The overload that takes an exception drops it and delegates, so an error raised with
            // an exception is recorded the same way as one without.
            public PluginEventHolder create(NotificationService.ID id, Exception e, Hint... hints) { return create(id, hints); }
            // Posting through the listener and posting directly on the holder both end in the
            // holder's post, so an event is recorded whichever route the job uses.
            public void post(PluginEventHolder holder) { holder.post(); }
        };
        // The custom-state listener accepts every state, and the stop listener always answers
        // false, so the job is never asked to stop.
        return jobs.execute(new ExecuteJobRequest().setJob(job).setJobProgressListener(progress)
                .setCustomStateListener(s -> true).setJobStopListener(() -> false).setJobEventListener(posted));
    }
}
