/*
 * Runs EC2 jobs of the AWS plugin emulator, made through the debug plugin factory, against
 * repositories and tape cartridges kept as files under a JUnit temporary folder. Repository
 * metadata is read and written through a UniversalRepositoryServiceEmulator instance, and
 * cartridges through static methods of UniversalTapeServiceEmulator, so each step seeds data, runs
 * a job and reads back what the emulator wrote. Every job goes through execute, which wires
 * listeners that collect progress reports and custom state and give a fixed answer to the stop
 * check. Each test sets tape.emulator.folder first, and clearFolder removes it afterwards.
 */
package com.company.product.emulation.plugin.aws.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.plugin.Plugin;
import com.company.product.api.plugin.factory.services.plugin.PluginFactory;
import com.company.product.api.plugin.features.job.JobService;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.backupCopy.BackupCopyJob;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.plugins.aws.job.common.InstanceInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2BackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.backup.AwsEc2TapeBackupRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.recovery.instance.AwsEc2InstanceRecoveryJob;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.aws.job.replication.AwsEc2ReplicationJob;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.job.BackupCopyFinishedJobStateInfoImpl;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.universal.tape.UniversalTapeServiceEmulator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The AWS job emulator, made by the debug plugin factory as PluginService makes it outside production mode,
 * copies an EC2 backup from repository to repository, from repository to a tape cartridge and from tape back to a
 * repository, and recovers it into an existing instance, without hosts: it edits the emulator's repository and
 * cartridge files and reports progress. A replication reports the image it made (kept by later runs of the same
 * replica) and a replica recovery the instance it launched.
 */
class AwsJobEmulatorServiceTest {

    /**
     * One SLF4J logger for this class serves as both the default logger and the dump logger.
     */
    private static final LogService LOGS = new LogService() {
        private final Logger log = LoggerFactory.getLogger(AwsJobEmulatorServiceTest.class);
        public Logger getDefaultLogger() { return log; }
        public Logger getDumpLogger() { return log; }
    };

    /**
     * A fresh folder for each test; repositories, tape drives and cartridges all live under it, so
     * the two tests never see each other's files.
     */
    @TempDir
    Path dir;

    /**
     * Built with only the log service, with its two other constructor arguments null; both tests
     * use it to read and write repository metadata.
     */
    private final UniversalRepositoryServiceEmulator repositories = new UniversalRepositoryServiceEmulator(LOGS, null, null);

    @AfterEach
    void clearFolder() {
        // Each test points the tape emulator at its own temporary folder; clearing the property
        // keeps a later test in this JVM from resolving paths in a folder JUnit has deleted.
        System.clearProperty("tape.emulator.folder");
    }

    @Test
    void copiesAndRecoversWithoutHosts() throws Exception {
        // Set first, so that tape paths such as tape/HOST/DRIVE/cartridge.txt resolve under this
        // test's folder, both for the files written here and for the emulator's reads.
        System.setProperty("tape.emulator.folder", dir.resolve("tape").toString());
        PluginFactory factory = (PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance();
        Plugin plugin = factory.createPlugin(PluginConstants.PLUGIN_TYPE.AWS).setLogService(LOGS);
        JobService jobs = plugin.getJobService();

        // One creation time for the seeded savepoint and its object; the repeated copy below
        // counts on this time to find the savepoint already present.
        DateTime created = new DateTime(2026, 12, 1, 10, 0);
        PluginBackupRepository source = repository("a", RepositoryConstants.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
        // getMetadata returns a pair: getOne() is the parsed metadata and getTwo() is the metadata
        // file, whose folder takes the detached.txt marker further down.
        BackupEmulatorMetadata seed = repositories.getMetadata(source).getOne();
        AwsPluginSavepoint sp = new AwsPluginSavepoint();
        sp.setUuid("sp-1").setCreated(created).setType(RepositoryConstants.SAVEPOINT_TYPE.FULL);
        // The savepoint list is wrapped in an ArrayList because List.of alone gives an immutable
        // list.
        AwsPluginBackupObject bo = new AwsPluginBackupObject().setSavepoints(new ArrayList<>(List.of(sp)));
        bo.setUuid("bo-src").setLastUpdated(created).setSourceType(AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP);
        seed.addOrUpdateObject(bo);
        // Writes the seeded object into repository a; every copy and recovery below reads it from
        // there.
        assertTrue(repositories.updateRepo(source, seed).isSuccess());

        // repository -> repository: the savepoint gets a new uuid in the target, FULL in a forever-incremental one
        PluginBackupRepository target = repository("b", RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);
        // Source a, target b, object bo-src, savepoint sp-1; copyJob gives the job a random uuid
        // and the instance name i-1.
        BackupCopyJob copy = copyJob(source, target, "bo-src", "sp-1");
        // Not stopped, so the run goes to the end.
        Run run = run(jobs, copy, false);
        assertEquals(CallResult.RESULT.OK, run.result.getResult());
        // A finished copy hands the custom-state listener these two bytes; run keeps the last
        // value it received.
        assertArrayEquals(new byte[] {10, 11}, run.customState);
        // The last report is the finished state, which names the new uuid of the copied savepoint
        // and the backup object written to the target.
        BackupCopyFinishedJobStateInfoImpl finished = (BackupCopyFinishedJobStateInfoImpl) run.reports.getLast();
        String copied = finished.getSavepointUuids()[0];
        assertNotEquals("sp-1", copied);
        // The target holds a single object, so index 0 is the copy; its uuid and its first
        // savepoint must match the finished report.
        AwsPluginBackupObject inTarget = (AwsPluginBackupObject) repositories.getMetadata(target).getOne().getBackupObjects().get(0);
        assertEquals(finished.getBackupObject().getUuid(), inTarget.getUuid());
        assertEquals(copied, inTarget.getSavepoints().get(0).getUuid());
        assertEquals(RepositoryConstants.SAVEPOINT_TYPE.FULL, inTarget.getSavepoints().get(0).getType());

        // the same savepoint again (same creation time) is not added twice; a stop ends the run early
        copy.setTargetBackupObject(new JobObjectInfo(inTarget.getUuid(), "i-1"));
        // With stopped set, the stop listener answers true on the first check and the run ends
        // STOPPED; the target object still has exactly one savepoint afterwards.
        assertEquals(CallResult.RESULT.STOPPED, run(jobs, copy, true).result.getResult());
        assertEquals(1, ((AwsPluginBackupObject) repositories.getMetadata(target).getOne().getMap().get(inTarget.getUuid()))
                .getSavepoints().size());

        // refusals: an unknown savepoint may be retried, a detached target may not
        CallResult missing = run(jobs, copyJob(source, target, "bo-src", "sp-x"), true).result;
        assertEquals(CallResult.RESULT.FAILED, missing.getResult());
        assertTrue(missing.canRetry());
        PluginBackupRepository detached = repository("c", RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);
        // An empty detached.txt beside the metadata file of repository c marks it detached; a copy
        // into it fails with canRetry false.
        Files.writeString(repositories.getMetadata(detached).getTwo().toPath().resolveSibling("detached.txt"), "");
        CallResult toDetached = run(jobs, copyJob(source, detached, "bo-src", "sp-1"), true).result;
        assertEquals(CallResult.RESULT.FAILED, toDetached.getResult());
        assertFalse(toDetached.canRetry());

        // recovery of the backup into an existing instance needs no EC2 host; a detached repository is refused
        List<JobStateInfo> recovered = new ArrayList<>();
        // Recovers bo-src at sp-1 into the existing instance i-0abc with type t3.small; its
        // reports go to the recovered list.
        AwsEc2BackupRecoveryJob recovery = new AwsEc2BackupRecoveryJob().setName("rec").setSourceBackupRepository(source)
                .setSourceBackupObject(new JobObjectInfo("bo-src", "i-1")).setSourceSavepointIdentifier("sp-1")
                .setTargetVm(new InstanceInfo("i-0abc", "web")).setTargetInstanceType("t3.small");
        assertEquals(CallResult.RESULT.OK, execute(jobs, recovery, recovered, false).getResult());
        // The finished report names the target instance as the recovered one.
        assertEquals("i-0abc", ((AwsEc2BackupRecoveryFinishedJobStateInfoImpl) recovered.getLast()).getRecoveredInstanceId());
        // setSourceBackupRepository changes the same job in place, and pointed at repository c,
        // which carries the detached marker, the job fails.
        assertEquals(CallResult.RESULT.FAILED, execute(jobs, recovery.setSourceBackupRepository(detached), recovered, false).getResult());

        // repository -> tape: the cartridge file of the drive gets the backup; stopped after its first step
        Path drive = dir.resolve("tape/203.0.113.8/stdrive_1");
        Files.createDirectories(drive);
        // A JSON cartridge file with uuid cart-9 and barcode BC0009, which the emulator reads as
        // the cartridge in that drive.
        Files.writeString(drive.resolve("cartridge.txt"),
                "{\"cartridge\":{\"identifier\":{\"uuid\":\"cart-9\",\"barcode\":\"BC0009\"},\"content\":\"SUPPORTED\"}}");
        PluginTapeStandaloneDriveBackupLocation tape = new PluginTapeStandaloneDriveBackupLocation()
                .setDrive(new PluginTapeDriveIdentifier("sd-1", "stdrive_1", null));
        tape.setHostInfo(new TransporterHostInfo().setHost("203.0.113.8"));
        // copyJob is given no target repository; setTargetBackupDataStorage then puts the tape
        // location in the null slot.
        BackupCopyJob toTape = copyJob(source, null, "bo-src", "sp-1").setTargetBackupDataStorage(tape);
        assertEquals(CallResult.RESULT.STOPPED, run(jobs, toTape, true).result.getResult());
        UniversalTapeServiceEmulator.TapeCartridgeEmulator cartridge = UniversalTapeServiceEmulator.getMetadata(tape);
        // Even though the run reports STOPPED, the cartridge already holds bo-src, and its
        // savepoint keeps the uuid sp-1, unlike in a repository copy.
        AwsPluginBackupObject onTape = (AwsPluginBackupObject) cartridge.getBackupObjects().get(0);
        assertEquals("sp-1", onTape.getSavepoints().get(0).getUuid());
        // The barcode from the cartridge file survives the write.
        assertEquals(Set.of("BC0009"), Set.of(cartridge.getCartridge().getIdentifier().getBarcode()));

        // tape -> repository: the backup object keeps its uuid, the savepoint gets a new one
        PluginBackupRepository restored = repository("d", RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);
        // No source repository, so the tape location takes its place and the object is named by
        // the uuid it has on the cartridge.
        BackupCopyJob fromTape = copyJob(null, restored, onTape.getUuid(), "sp-1").setSourceBackupDataStorage(tape);
        assertEquals(CallResult.RESULT.STOPPED, run(jobs, fromTape, true).result.getResult());
        // The lookup uses the cartridge object's uuid, so finding it also checks that the uuid was
        // kept.
        AwsPluginBackupObject back = (AwsPluginBackupObject) repositories.getMetadata(restored).getOne().getMap().get(onTape.getUuid());
        assertEquals(1, back.getSavepoints().size());
        assertNotEquals("sp-1", back.getSavepoints().get(0).getUuid());
    }

    @Test
    void recoversFromTapeSavepointBySavepoint() throws Exception {
        System.setProperty("tape.emulator.folder", dir.resolve("tape").toString());
        JobService jobs = ((PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance())
                .createPlugin(PluginConstants.PLUGIN_TYPE.AWS).setLogService(LOGS).getJobService();
        // Cartridge cart-r holds bo-t with the savepoints sp-t1 and sp-t2, in that order.
        PluginTapeStandaloneDriveBackupLocation tape = cartridgeWith("cart-r", "bo-t", "sp-t1", "sp-t2");

        // the first savepoint of the chain goes into the existing instance, which becomes the custom state
        byte[][] state = new byte[1][];
        // A one-slot array lets the lambda store the bytes it receives, since a lambda can only
        // capture effectively final locals.
        List<JobStateInfo> reports = new ArrayList<>();
        AwsEc2TapeBackupRecoveryJob first = new AwsEc2TapeBackupRecoveryJob().setName("tape-rec").setSourceBackupDataStorage(tape)
                .setSourceBackupObject(new JobObjectInfo("bo-t", "web")).setSourceSavepointIdentifier("sp-t1")
                .setTargetVm(new InstanceInfo("i-0tape", "web")).setTargetInstanceType("t3.small");
        // The custom-state listener keeps the bytes and answers true.
        assertEquals(CallResult.RESULT.OK, execute(jobs, first, reports, false, s -> { state[0] = s; return true; }).getResult());
        assertEquals("i-0tape", ((AwsEc2TapeBackupRecoveryFinishedJobStateInfo) reports.getLast()).getRecoveredInstanceId());
        // The custom state is the recovered instance id as bytes, decoded here with the platform
        // charset.
        assertEquals("i-0tape", new String(state[0]));
        // the last savepoint is written into the instance of the custom state, no target named
        AwsEc2TapeBackupRecoveryJob last = new AwsEc2TapeBackupRecoveryJob().setName("tape-rec").setSourceBackupDataStorage(tape)
                .setSourceSavepointIdentifier("sp-t2").setLastRecoveryPoint(true).setTargetInstanceType("t3.small");
        // The last job names no target VM, so the instance can only come from the custom state
        // copied over from the first run.
        last.setCustomState(state[0]);
        assertEquals(CallResult.RESULT.OK, execute(jobs, last, reports, false).getResult());
        assertEquals("i-0tape", ((AwsEc2TapeBackupRecoveryFinishedJobStateInfo) reports.getLast()).getRecoveredInstanceId());

        // a savepoint the cartridge does not hold fails for good and names no instance
        CallResult missing = execute(jobs, last.setSourceSavepointIdentifier("sp-x"), reports, false);
        assertEquals(CallResult.RESULT.FAILED, missing.getResult());
        assertFalse(missing.canRetry());
        // A failed run still ends with a finished report, but that report names no recovered
        // instance.
        assertNull(((AwsEc2TapeBackupRecoveryFinishedJobStateInfo) reports.getLast()).getRecoveredInstanceId());
    }

    /** A cartridge in an emulated drive holding one backup object with the given savepoints. */
    private PluginTapeStandaloneDriveBackupLocation cartridgeWith(String cartridge, String bo, String... savepoints) throws Exception {
        // Uses host .9 and drive stdrive_2, so it cannot clash with the drive of the other test;
        // the barcode is always BC0010.
        Path drive = dir.resolve("tape/203.0.113.9/stdrive_2");
        Files.createDirectories(drive);
        Files.writeString(drive.resolve("cartridge.txt"), "{\"cartridge\":{\"identifier\":{\"uuid\":\"" + cartridge
                + "\",\"barcode\":\"BC0010\"},\"content\":\"SUPPORTED\"}}");
        PluginTapeStandaloneDriveBackupLocation tape = new PluginTapeStandaloneDriveBackupLocation()
                .setDrive(new PluginTapeDriveIdentifier("sd-2", "stdrive_2", null));
        tape.setHostInfo(new TransporterHostInfo().setHost("203.0.113.9"));
        AwsPluginBackupObject backup = new AwsPluginBackupObject();
        backup.setUuid(bo);
        for (String sp : savepoints) {
            AwsPluginSavepoint savepoint = new AwsPluginSavepoint();
            // Every savepoint gets the same creation time and type FULL, and they are added in the
            // order given.
            savepoint.setUuid(sp).setCreated(new DateTime(2026, 12, 3, 10, 0)).setType(RepositoryConstants.SAVEPOINT_TYPE.FULL);
            backup.getSavepoints().add(savepoint);
        }
        // Reads the cartridge from the file just written, adds the object and writes it back with
        // updateRepo, so the job finds it there.
        UniversalTapeServiceEmulator.TapeCartridgeEmulator content = UniversalTapeServiceEmulator.getMetadata(tape);
        content.addOrUpdateBackupObject(backup);
        UniversalTapeServiceEmulator.updateRepo(tape, content);
        return tape;
    }

    private PluginBackupRepository repository(String name, RepositoryConstants.DATA_STORAGE_TYPE type) {
        // Each repository is a LOCAL folder named after it under the temporary folder, with a
        // random uuid.
        return new PluginBackupRepository().setUuid(UUID.randomUUID().toString()).setName(name).setType("LOCAL")
                .setPath(dir.resolve(name).toString()).setDataStorageType(type);
    }

    /**
     * from or to may be null for tape jobs, which then set the tape location on that side; the
     * object's name is always i-1.
     */
    private static BackupCopyJob copyJob(PluginBackupRepository from, PluginBackupRepository to, String bo, String sp) {
        return new BackupCopyJob().setName("copy").setUuid(UUID.randomUUID().toString())
                .setSourceBackupDataStorage(from).setTargetBackupDataStorage(to)
                .setSourceBackupObject(new JobObjectInfo(bo, "i-1")).setSourceSavepointIdentifier(sp);
    }

    /**
     * The call's result, the reports in the order received, and the last custom state, or null if
     * none was sent.
     */
    private record Run(CallResult result, List<JobStateInfo> reports, byte[] customState) {
    }

    /** Runs the job with listeners that keep what the emulator reports; a stopped run is stopped from the start. */
    private static Run run(JobService jobs, BackupCopyJob job, boolean stopped) throws Exception {
        List<JobStateInfo> reports = new ArrayList<>();
        // A one-slot array for the custom state; each call of the listener overwrites it, so the
        // last value wins.
        byte[][] state = new byte[1][];
        CallResult result = execute(jobs, job, reports, stopped, s -> { state[0] = s; return true; });
        return new Run(result, reports, state[0]);
    }

    private static CallResult execute(JobService jobs, com.company.product.api.plugin.features.job.model.Job job,
            List<JobStateInfo> reports, boolean stopped) throws Exception {
        // The custom-state listener here answers true and keeps nothing.
        return execute(jobs, job, reports, stopped, s -> true);
    }

    private static CallResult execute(JobService jobs, com.company.product.api.plugin.features.job.model.Job job,
            List<JobStateInfo> reports, boolean stopped,
            com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener customState) throws Exception {
        JobProgressListener progress = new JobProgressListener() {
            // report appends and returns what ArrayList.add returns, which is always true;
            // getLastReport gives null before the first report.
            public boolean report(JobStateInfo s) { return reports.add(s); }
            public JobStateInfo getLastReport() { return reports.isEmpty() ? null : reports.getLast(); }
            public void reportTransportModes(Set<com.company.product.api.plugin.features.job.JobConstants.TRANSPORT_MODE> m, boolean s) { }
        };
        // Holders are built but nothing is recorded, so jobs that raise events run without keeping
        // them.
        com.company.product.api.plugin.factory.services.notification.PluginEventListener events =
                new com.company.product.api.plugin.factory.services.notification.PluginEventListener() {
            public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
                return new PluginEventHolder() {
                    public NotificationService.ID getId() { return id; }
                    public NotificationService.SEVERITY getSeverity() { return null; }
                    public Object getInstance() { return null; }
                    public void post() { }
                };
            }
            public PluginEventHolder create(NotificationService.ID id, Exception e, Hint... hints) { return create(id, hints); }
            public void post(PluginEventHolder holder) { }
        };
        // All four listeners go on one request, and jobs.execute returns the CallResult whose
        // result and canRetry the tests check.
        return jobs.execute(new ExecuteJobRequest().setJob(job).setJobProgressListener(progress)
                .setCustomStateListener(customState).setJobStopListener(() -> stopped).setJobEventListener(events));
    }
}
