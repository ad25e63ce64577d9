/*
 * Runs replication, recovery and backup jobs through the job service of a plugin built by the
 * debug plugin factory, and checks what they leave on the emulated host and in emulated
 * repositories. Each test first calls jobs(), which points the emulator folder property at a fresh
 * temporary directory before the plugin is built; the after-each hook clears the property again.
 * Every execution goes through run(), which wires progress reports, event posting and a fixed stop
 * answer into one execute request. A test reads each outcome from the call result, the last
 * progress report and the posted event ids. Host and repository state persists between runs within
 * a test, and the later steps of each test build on it.
 */
package com.company.product.emulation.plugin.vmware.job;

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
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.DataTransferInfo;
import com.company.product.api.plugin.features.job.model.progress.FinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.plugins.vmware.job.backup.BackupJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.replication.ReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.ReplicationJobImpl;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.emulation.plugin.vmware.VmwareHostEmulator;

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
import org.slf4j.LoggerFactory;

/**
 * The VMware job emulator (made by the debug plugin factory, as PluginService makes it outside
 * production mode): a replication keeps a replica on the emulated target host and adds a restore point each run
 * (failback runs the same way back); a full recovery makes the machine from a savepoint of an emulated repository;
 * a backup writes the machine's disks into the repository as a savepoint that the recovery finds.
 */
class VmwareJobEmulatorServiceTest {

    /**
     * Both the default and the dump logger resolve to one SLF4J logger named after this test
     * class, so plugin output and repository emulator output land in the test log.
     */
    private static final LogService LOGS = new LogService() {
        public org.slf4j.Logger getDefaultLogger() { return LoggerFactory.getLogger(VmwareJobEmulatorServiceTest.class); }
        public org.slf4j.Logger getDumpLogger() { return getDefaultLogger(); }
    };
    /**
     * Managed-object id of the emulated target host; replicas and recovered machines are looked up
     * by this id together with the machine id the finished job state reports.
     */
    private static final String HOST = "host-10";

    /**
     * JUnit makes a new directory for each test, so the emulated host folder and the repositories
     * of one test are not seen by another.
     */
    @TempDir
    Path dir;

    /**
     * The folder property is set in jobs(); clearing it after each test stops a later test in the
     * same JVM from starting with a path into a deleted temporary directory.
     */
    @AfterEach
    void clearFolder() {
        System.clearProperty(VmwareHostEmulator.SYSTEM_PROPERTY_VMWARE_EMULATOR_FOLDER);
    }

    /**
     * The folder property is set before the factory builds the plugin. The factory class is taken
     * from CommonConstants and made through its no-argument constructor, and the log service is
     * set on the plugin before its job service is taken.
     */
    private JobService jobs() throws Exception {
        System.setProperty(VmwareHostEmulator.SYSTEM_PROPERTY_VMWARE_EMULATOR_FOLDER, dir.resolve("vmware").toString());
        PluginFactory factory = (PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance();
        return factory.createPlugin(PluginConstants.PLUGIN_TYPE.VMWARE).setLogService(LOGS).getJobService();
    }

    /**
     * One replication job object is reused across runs: the first run makes the replica, the
     * second targets it with failback on, and the third is stopped; a separate job without a
     * source machine then fails.
     */
    @Test
    void replicationKeepsReplicaAndAddsRestorePoints() throws Exception {
        JobService jobs = jobs();
        // Source machine vm-100 with one disk is replicated onto HOST; no target machine is set,
        // so the first run makes a new replica.
        ReplicationJobImpl job = new ReplicationJobImpl().setName("rep").setUuid(UUID.randomUUID().toString())
                .setSourceVm(new JobObjectInfo("vm-100", "web-01")).setTargetVmName("web-01_replica").setDisksToProcess(1)
                .setTargetHostInfo(new TargetHostInfo().setHostMorId(HOST));

        List<JobStateInfo> first = new ArrayList<>();
        assertEquals(CallResult.RESULT.OK, run(jobs, job, first, false, null).getResult());
        // The finished state is read from the last report, and the cast expects the job service to
        // end a replication with a ReplicationFinishedJobStateInfo; its replica id is the key for
        // the host lookup.
        ReplicationFinishedJobStateInfo done = (ReplicationFinishedJobStateInfo) first.getLast();
        String replica = done.getReplicaVmIdentifier();
        VmwareHostEmulator.EmulatedVm vm = VmwareHostEmulator.getVm(HOST, replica);
        assertEquals("web-01_replica", vm.getName());
        assertEquals("vm-100", vm.getReplicaOf());
        assertFalse(vm.isPoweredOn());
        // One run gives one restore point: the finished state's savepoint ids, taken as a list,
        // equal the replica's restore points.
        assertEquals(List.of(done.getSavepointIdentifiers()), vm.getRestorePoints());

        // the next run (and a failback to the same machine) continues the replica with a new restore point
        List<JobStateInfo> second = new ArrayList<>();
        // With the replica set as target machine and failback on, the run continues that replica
        // instead of making a new one; the job keeps its earlier name, uuid and source.
        job.setTargetVm(new JobObjectInfo(replica, "web-01_replica")).setFailback(true);
        assertEquals(CallResult.RESULT.OK, run(jobs, job, second, false, null).getResult());
        assertEquals(replica, ((ReplicationFinishedJobStateInfo) second.getLast()).getReplicaVmIdentifier());
        // Two successful runs, two restore points on the same replica.
        assertEquals(2, VmwareHostEmulator.getVm(HOST, replica).getRestorePoints().size());

        // stopped: the replica stays, no restore point is added
        List<JobStateInfo> stopped = new ArrayList<>();
        // The stop listener answers true here, so the run ends STOPPED with zero savepoint ids,
        // and the replica still has 2 restore points.
        assertEquals(CallResult.RESULT.STOPPED, run(jobs, job, stopped, true, null).getResult());
        assertEquals(0, ((ReplicationFinishedJobStateInfo) stopped.getLast()).getSavepointIdentifiers().length);
        assertEquals(2, VmwareHostEmulator.getVm(HOST, replica).getRestorePoints().size());

        // without a source machine the run fails and cannot be retried
        List<NotificationService.ID> events = new ArrayList<>();
        List<JobStateInfo> failed = new ArrayList<>();
        // A bare job with only the target host set: it has no source machine, name or uuid.
        CallResult noSource = run(jobs, new ReplicationJobImpl().setTargetHostInfo(new TargetHostInfo().setHostMorId(HOST)),
                failed, false, events);
        assertEquals(CallResult.RESULT.FAILED, noSource.getResult());
        // canRetry false marks the failure as final, and the event list shows exactly one posted
        // id, error18.
        assertFalse(noSource.canRetry());
        assertEquals(Job.JobState.FAILED, ((FinishedJobStateInfo) failed.getLast()).getState());
        assertEquals(List.of(NotificationService.ID.error18), events);
    }

    /**
     * Builds a repository holding one full savepoint through a repository emulator, recovers a
     * machine from it, and then asks for a savepoint that is not there.
     */
    @Test
    void fullRecoveryMakesTheMachineFromASavepoint() throws Exception {
        JobService jobs = jobs();
        PluginBackupRepository repo = new PluginBackupRepository().setUuid(UUID.randomUUID().toString()).setName("r")
                .setType("LOCAL").setPath(dir.resolve("repo").toString())
                .setDataStorageType(RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);
        // This emulator instance is separate from the plugin; it writes the metadata under the
        // repository path, and the recovery job finds the savepoint through the same repository.
        UniversalRepositoryServiceEmulator repositories = new UniversalRepositoryServiceEmulator(LOGS, null, null);
        // getMetadata returns a result that holds the metadata, and getOne takes it out; the
        // object and savepoint added below persist only once updateRepo writes them back.
        BackupEmulatorMetadata metadata = repositories.getMetadata(repo).getOne();
        VmwarePluginSavepoint sp = new VmwarePluginSavepoint();
        sp.setUuid("sp-7").setCreated(new DateTime(2026, 12, 1, 10, 0)).setType(RepositoryConstants.SAVEPOINT_TYPE.FULL);
        VmwarePluginBackupObject bo = new VmwarePluginBackupObject().setSavepoints(new ArrayList<>(List.of(sp)));
        bo.setUuid("bo-7");
        metadata.addOrUpdateObject(bo);
        assertTrue(repositories.updateRepo(repo, metadata).isSuccess());

        // A production recovery of savepoint sp-7 of backup object bo-7 onto HOST with power-on
        // requested, which is why the made machine is expected to be powered on.
        BackupRecoveryJobImpl recovery = new BackupRecoveryJobImpl().setName("rec").setSourceBackupRepository(repo)
                .setSourceBackupObject(new JobObjectInfo("bo-7", "db-01")).setSourceSavepointIdentifier("sp-7")
                .setTargetVmName("db-01_restored").setPowerVmOn(true).setTargetHostInfo(new TargetHostInfo().setHostMorId(HOST))
                .setRecoveryType(JobConstants.RECOVERY_TYPE.PRODUCTION);
        List<JobStateInfo> reports = new ArrayList<>();
        assertEquals(CallResult.RESULT.OK, run(jobs, recovery, reports, false, null).getResult());
        // The recovered machine's id comes from the finished state and is then looked up on the
        // emulated host.
        String made = ((BackupRecoveryFinishedJobStateInfo) reports.getLast()).getRecoveredVmIdentifier();
        VmwareHostEmulator.EmulatedVm vm = VmwareHostEmulator.getVm(HOST, made);
        assertEquals("db-01_restored", vm.getName());
        assertEquals("sp-7", vm.getSourceSavepoint());
        assertTrue(vm.isPoweredOn());

        // an unknown savepoint: the run fails without a machine
        reports.clear();
        // setSourceSavepointIdentifier returns the same job, so this reruns the recovery with only
        // the savepoint changed; the run fails, and the finished state carries a null machine id.
        CallResult missing = run(jobs, recovery.setSourceSavepointIdentifier("sp-x"), reports, false, null);
        assertEquals(CallResult.RESULT.FAILED, missing.getResult());
        assertNull(((BackupRecoveryFinishedJobStateInfo) reports.getLast()).getRecoveredVmIdentifier());
    }

    /**
     * Backs up a two-disk machine into an empty repository, checks what the repository holds,
     * backs up again into the same object, recovers the first savepoint, and then tries a detached
     * repository and a stopped run.
     */
    @Test
    void backupWritesTheDisksAsASavepointTheRecoveryFinds() throws Exception {
        JobService jobs = jobs();
        PluginBackupRepository repo = new PluginBackupRepository().setUuid(UUID.randomUUID().toString()).setName("b")
                .setType("LOCAL").setPath(dir.resolve("backups").toString())
                .setDataStorageType(RepositoryConstants.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
        // The disks are 4096 KB and 1024 KB, 5120 KB in all.
        BackupJobImpl backup = new BackupJobImpl().setName("nightly").setSourceVm(new JobObjectInfo("vm-200", "app-01"))
                .setTargetBackupRepository(repo).setDisks(List.of(new PboDisk().setIdentifier("2000").setName("Hard disk 1")
                        .setCapacityKb(4096L).setIsRoot(true), new PboDisk().setIdentifier("2001").setName("Hard disk 2").setCapacityKb(1024L)));
        List<JobStateInfo> reports = new ArrayList<>();
        assertEquals(CallResult.RESULT.OK, run(jobs, backup, reports, false, null).getResult());
        BackupFinishedJobStateInfo done = (BackupFinishedJobStateInfo) reports.getLast();
        String bo = done.getBackupObject().getUuid();
        String sp = done.getSavepointUuids()[0];
        // The copied total is the disk capacities in bytes: (4096 + 1024) KB × 1024 = 5 × 1024 ×
        // 1024 = 5242880; the finished state of a backup is also a DataTransferInfo.
        assertEquals(5L * 1024 * 1024, ((DataTransferInfo) done).getTotalCopied());

        // the repository lists the machine's backup with the savepoint, and holds one data file a disk
        VmwarePluginBackupObject listed = (VmwarePluginBackupObject) new UniversalRepositoryServiceEmulator(LOGS, null, null)
                .query(repo).getBackupObjects().get(0);
        // A new emulator instance queries the repository from disk, so it sees only what the job
        // wrote; the first listed object is the new one because the repository started empty.
        assertEquals(bo, listed.getUuid());
        assertEquals("vm-200", listed.getSavepoints().get(0).getVmIdentifier());
        assertEquals(RepositoryConstants.SAVEPOINT_TYPE.FULL, listed.getSavepoints().get(0).getType());
        // Data files sit under repository/data/<backup object>/<savepoint> below the repository
        // path: two disks, two files.
        try (var data = Files.list(dir.resolve("backups/repository/data").resolve(bo).resolve(sp))) {
            assertEquals(2, data.count());
        }

        // the next run into the same backup object is incremental
        reports.clear();
        // Naming the existing backup object as target makes the run add to it; its second
        // savepoint is INCREMENTAL and points back to the first savepoint's uuid.
        backup.setTargetBackupObject(new JobObjectInfo(bo, "app-01"));
        assertEquals(CallResult.RESULT.OK, run(jobs, backup, reports, false, null).getResult());
        VmwarePluginBackupObject twice = (VmwarePluginBackupObject) new UniversalRepositoryServiceEmulator(LOGS, null, null)
                .query(repo).getBackupObjects().get(0);
        assertEquals(RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL, twice.getSavepoints().get(1).getType());
        assertEquals(sp, twice.getSavepoints().get(1).getPreviousSavepointUuid());

        // the recovery makes the machine from the backed-up savepoint
        reports.clear();
        // No power-on is requested here; only the made machine's source savepoint is checked.
        BackupRecoveryJobImpl recovery = new BackupRecoveryJobImpl().setName("rec").setSourceBackupRepository(repo)
                .setSourceBackupObject(new JobObjectInfo(bo, "app-01")).setSourceSavepointIdentifier(sp)
                .setTargetVmName("app-01_restored").setTargetHostInfo(new TargetHostInfo().setHostMorId(HOST));
        assertEquals(CallResult.RESULT.OK, run(jobs, recovery, reports, false, null).getResult());
        String made = ((BackupRecoveryFinishedJobStateInfo) reports.getLast()).getRecoveredVmIdentifier();
        assertEquals(sp, VmwareHostEmulator.getVm(HOST, made).getSourceSavepoint());

        // a detached repository is refused for good; a stopped run adds no savepoint
        Files.writeString(dir.resolve("backups/repository/detached.txt"), "");
        List<NotificationService.ID> events = new ArrayList<>();
        CallResult detached = run(jobs, backup, reports, false, events);
        assertEquals(CallResult.RESULT.FAILED, detached.getResult());
        assertFalse(detached.canRetry());
        assertEquals(List.of(NotificationService.ID.error18), events);
        // Deleting the file restores the repository, so the stopped run that follows tests only
        // the stop; afterwards the backup object still has its two savepoints.
        Files.delete(dir.resolve("backups/repository/detached.txt"));
        assertEquals(CallResult.RESULT.STOPPED, run(jobs, backup, reports, true, null).getResult());
        assertEquals(2, new UniversalRepositoryServiceEmulator(LOGS, null, null).query(repo).getBackupObjects().get(0)
                .getSavepoints().size());
    }

    /**
     * Wraps one execute call. Progress reports go into the given list, the custom state listener
     * accepts every state, and the stop listener returns the fixed stopped flag each time it is
     * asked. Posted events add their id to the given list when that list is not null.
     */
    private static CallResult run(JobService jobs, com.company.product.api.plugin.features.job.model.Job job,
            List<JobStateInfo> reports, boolean stopped, List<NotificationService.ID> events) throws Exception {
        JobProgressListener progress = new JobProgressListener() {
            // Returns the result of add, which is true for an ArrayList.
            public boolean report(JobStateInfo s) { return reports.add(s); }
            // Null before the first report, otherwise the latest one.
            public JobStateInfo getLastReport() { return reports.isEmpty() ? null : reports.getLast(); }
            // Transport modes are ignored.
            public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> m, boolean s) { }
        };
        PluginEventListener posted = new PluginEventListener() {
            // Each holder has a null severity and instance; only its id is kept, and post records
            // that id.
            public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
                return new PluginEventHolder() {
                    public NotificationService.ID getId() { return id; }
                    public NotificationService.SEVERITY getSeverity() { return null; }
                    public Object getInstance() { return null; }
                    public void post() { if (events != null) events.add(id); }
                };
            }
            // The exception is dropped, so an event with a cause records the same id as one
            // without.
            public PluginEventHolder create(NotificationService.ID id, Exception e, Hint... hints) { return create(id, hints); }
            // Posting through the listener and posting the holder directly both record the id
            // once.
            public void post(PluginEventHolder holder) { holder.post(); }
        };
        return jobs.execute(new ExecuteJobRequest().setJob(job).setJobProgressListener(progress)
                .setCustomStateListener(s -> true).setJobStopListener(() -> stopped).setJobEventListener(posted));
    }
}
