/*
 * Drives the virtual-machine job service made by the debug plugin factory end to end against real
 * temporary folders. One test backs up a machine into a local forever-incremental repository. It
 * reads the repository back with a fresh repository emulator to match the reported backup object
 * and find its disk image file. It then reruns the same job without a source machine and expects a
 * permanent failure, one posted event and no new backup object. The other test seeds a tape
 * cartridge with a backup object and recovers from it in two passes, handing the first pass's
 * machine identifier to the second as custom state; both tests go through run, which collects
 * reports and event IDs in lists the caller owns.
 */
package com.company.product.emulation.plugin.nutanix.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import com.company.product.api.plugin.features.job.model.Job;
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
import com.company.product.api.plugin.plugins.nutanix.job.backup.NutanixBackupJob;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.NutanixBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.nutanix.job.recovery.backup.NutanixTapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginBackupObject;
import com.company.product.api.plugin.plugins.nutanix.repository.model.NutanixPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeServiceEmulator;
import com.company.product.emulation.plugin.vmware.VmwareHostEmulator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The Nutanix AHV job emulator (made by the debug plugin factory): a backup writes the machine's disks into
 * the emulated repository as a savepoint the repository lists; a backup without a source machine is refused for good.
 */
class NutanixJobEmulatorServiceTest {

    /**
     * Routes both the default and the dump logger to one SLF4J logger named after the test class;
     * the same instance goes to the plugin and to every repository emulator made here.
     */
    private static final LogService LOGS = new LogService() {
        public org.slf4j.Logger getDefaultLogger() { return LoggerFactory.getLogger(NutanixJobEmulatorServiceTest.class); }
        public org.slf4j.Logger getDumpLogger() { return getDefaultLogger(); }
    };

    /**
     * JUnit makes a fresh temporary folder for each test and deletes it afterwards, so repository,
     * tape and host folders never carry over from one test to the next.
     */
    @TempDir
    Path dir;

    @Test
    void backupIntoTheRepository() throws Exception {
        // The factory class is taken from CommonConstants and built reflectively through its
        // no-argument constructor, so the test uses whichever debug factory the product is
        // configured with.
        PluginFactory factory = (PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance();
        JobService jobs = factory.createPlugin(PluginConstants.PLUGIN_TYPE.NUTANIX).setLogService(LOGS).getJobService();
        // The repository root is the temporary folder itself; the emulator stores data under
        // repository/data/<backup object>/<savepoint>, which the file check below relies on.
        PluginBackupRepository repo = new PluginBackupRepository().setUuid(UUID.randomUUID().toString()).setType("LOCAL")
                .setPath(dir.toString()).setDataStorageType(RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);
        // One 512 KB disk is enough to produce one image file; the name the check below expects is
        // disk0_ followed by the disk identifier.
        NutanixBackupJob backup = new NutanixBackupJob().setName("ahv").setTargetBackupRepository(repo)
                .setSourceVm(new JobObjectInfo("0f1e2d3c-ahv-vm", "erp-01"))
                .setDisks(List.of(new PboDisk().setIdentifier("scsi.0").setCapacityKb(512L)));
        List<JobStateInfo> reports = new ArrayList<>();
        // reports receives every progress report in order, so after the call its last entry is the
        // finished state of this run; the event list is not looked at here.
        assertEquals(CallResult.RESULT.OK, run(jobs, backup, reports, new ArrayList<>()).getResult());
        // The finished report carries the backup object and the savepoint UUIDs written in this
        // run; the cast fails the test if the last report is of another kind.
        BackupFinishedJobStateInfo done = (BackupFinishedJobStateInfo) reports.getLast();
        // A new repository emulator with no state of its own reads the metadata back from disk, so
        // a match proves the backup was persisted, not just reported.
        NutanixPluginBackupObject listed = (NutanixPluginBackupObject) new UniversalRepositoryServiceEmulator(LOGS, null, null)
                .query(repo).getBackupObjects().get(0);
        assertEquals(done.getBackupObject().getUuid(), listed.getUuid());
        assertEquals("0f1e2d3c-ahv-vm", listed.getSavepoints().get(0).getVmIdentifier());
        assertTrue(Files.isRegularFile(dir.resolve("repository/data").resolve(listed.getUuid())
                .resolve(done.getSavepointUuids()[0]).resolve("disk0_scsi.0.img")));

        // no source machine: refused for good, nothing added
        List<NotificationService.ID> posted = new ArrayList<>();
        // setSourceVm changes and returns the same job object, so this run reuses the repository
        // and disks of the first; reports keeps growing and getLast picks the new finished state.
        CallResult refused = run(jobs, backup.setSourceVm(null), reports, posted);
        assertEquals(CallResult.RESULT.FAILED, refused.getResult());
        assertFalse(refused.canRetry());
        assertEquals(Job.JobState.FAILED, ((BackupFinishedJobStateInfo) reports.getLast()).getState());
        // Exactly one event must be posted and it must be error18; a second post or any extra
        // event breaks this equality.
        assertEquals(List.of(NotificationService.ID.error18), posted);
        // Still one backup object: the refused run must not leave an empty object beside the
        // first.
        assertEquals(1, new UniversalRepositoryServiceEmulator(LOGS, null, null).query(repo).getBackupObjects().size());
    }

    @Test
    void recoveryFromTapeStartsTheMachineOfTheChainAtItsLastPoint() throws Exception {
        // Both emulator folders are set through system properties before the plugin is made and
        // cleared in finally, because system properties are shared by the whole JVM and would leak
        // into other tests.
        System.setProperty("tape.emulator.folder", dir.resolve("tape").toString());
        System.setProperty(VmwareHostEmulator.SYSTEM_PROPERTY_VMWARE_EMULATOR_FOLDER, dir.resolve("hosts").toString());
        try {
            JobService jobs = ((PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance())
                    .createPlugin(PluginConstants.PLUGIN_TYPE.NUTANIX).setLogService(LOGS).getJobService();
            // A standalone drive folder under the host folder gets a cartridge file with a UUID
            // and barcode, so the tape emulator finds a loaded cartridge in that drive.
            Files.writeString(Files.createDirectories(dir.resolve("tape/203.0.113.9/stdrive_1")).resolve("cartridge.txt"),
                    "{\"cartridge\":{\"identifier\":{\"uuid\":\"cart-n\",\"barcode\":\"BC0013\"},\"content\":\"SUPPORTED\"}}");
            // The drive is addressed by UUID and folder name, and the folder name must match the
            // stdrive_1 folder written above; the host info points at the same host folder.
            PluginTapeStandaloneDriveBackupLocation tape = new PluginTapeStandaloneDriveBackupLocation()
                    .setDrive(new PluginTapeDriveIdentifier("sd-1", "stdrive_1", null));
            tape.setHostInfo(new TransporterHostInfo().setHost("203.0.113.9"));
            // The backup object with its one savepoint is put straight into the cartridge
            // metadata: getMetadata reads this location's cartridge, addOrUpdateBackupObject adds
            // the object and updateRepo writes it back, so the recovery finds bo-ahv and sp-n1 on
            // tape.
            NutanixPluginBackupObject bo = new NutanixPluginBackupObject();
            bo.setUuid("bo-ahv");
            NutanixPluginSavepoint sp = new NutanixPluginSavepoint();
            sp.setUuid("sp-n1").setCreated(new DateTime(2026, 12, 3, 8, 0));
            bo.getSavepoints().add(sp);
            UniversalTapeServiceEmulator.TapeCartridgeEmulator cartridge = UniversalTapeServiceEmulator.getMetadata(tape);
            cartridge.addOrUpdateBackupObject(bo);
            UniversalTapeServiceEmulator.updateRepo(tape, cartridge);

            // the first pass of a chain makes the machine powered off, the last pass writes into it and asks for power-on
            List<JobStateInfo> reports = new ArrayList<>();
            // The same job object is run twice; this first pass is not marked as the last recovery
            // point.
            NutanixTapeBackupRecoveryJob pass = new NutanixTapeBackupRecoveryJob().setName("tape-rec").setSourceBackupDataStorage(tape)
                    .setSourceBackupObject(new JobObjectInfo("bo-ahv", "erp-01")).setSourceSavepointIdentifier("sp-n1")
                    .setTargetCluster("ahv-cluster").setTargetVmName("erp-01_restored").setPowerVmOn(true);
            assertEquals(CallResult.RESULT.OK, run(jobs, pass, reports, new ArrayList<>()).getResult());
            // The identifier of the machine made by the first pass is the handle for the second
            // pass; it goes back as custom state bytes in the platform default charset, together
            // with the last-point flag.
            String made = ((NutanixBackupRecoveryFinishedJobStateInfo) reports.getLast()).getRecoveredVmIdentifier();
            pass.setLastRecoveryPoint(true).setCustomState(made.getBytes());
            assertEquals(CallResult.RESULT.OK, run(jobs, pass, reports, new ArrayList<>()).getResult());
            // The host emulator looks the machine up by target cluster name and that identifier;
            // power-on was requested from the start with setPowerVmOn(true), and here it must have
            // taken effect after the final pass.
            assertTrue(VmwareHostEmulator.getVm("ahv-cluster", made).isPoweredOn());
        } finally {
            System.clearProperty("tape.emulator.folder");
            System.clearProperty(VmwareHostEmulator.SYSTEM_PROPERTY_VMWARE_EMULATOR_FOLDER);
        }
    }

    /**
     * Runs one job synchronously through the job service and returns its result. Progress reports
     * are appended to reports, and every event posted through the event listener, from either
     * create overload, adds its ID to posted. Custom state sent by the job is accepted and
     * dropped, and the stop listener never asks for a stop, so each job runs to its end.
     */
    private static CallResult run(JobService jobs, Job job, List<JobStateInfo> reports, List<NotificationService.ID> posted) throws Exception {
        JobProgressListener progress = new JobProgressListener() {
            public boolean report(JobStateInfo s) { return reports.add(s); }
            // Returns null before the first report, otherwise the newest entry, which may come
            // from an earlier run because callers reuse the list.
            public JobStateInfo getLastReport() { return reports.isEmpty() ? null : reports.getLast(); }
            public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> m, boolean s) { }
        };
        PluginEventListener events = new PluginEventListener() {
            // Holders report no severity and no instance; the ID is recorded only when post is
            // called, so an event that is created but never posted is not counted.
            public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
                return new PluginEventHolder() {
                    public NotificationService.ID getId() { return id; }
                    public NotificationService.SEVERITY getSeverity() { return null; }
                    public Object getInstance() { return null; }
                    public void post() { posted.add(id); }
                };
            }
            // The exception is ignored and the event is recorded like one created without it.
            public PluginEventHolder create(NotificationService.ID id, Exception e, Hint... hints) { return create(id, hints); }
            public void post(PluginEventHolder holder) { holder.post(); }
        };
        return jobs.execute(new ExecuteJobRequest().setJob(job).setJobProgressListener(progress)
                .setCustomStateListener(s -> true).setJobStopListener(() -> false).setJobEventListener(events));
    }
}
