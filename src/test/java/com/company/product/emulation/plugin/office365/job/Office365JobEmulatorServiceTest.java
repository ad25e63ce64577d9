/*
 * Runs the mailbox backup job of the plugin made by the debug plugin factory against a local
 * repository in a temporary folder, chaining four runs of one job object. The first run is full.
 * Its delta state, captured by run through the custom state listener into a one-element array, is
 * fed to the second run, which must add an incremental savepoint to the same backup object. The
 * third run asks for the differential state to be reset and must be full again. The fourth, with
 * no source item, must fail for good with one error event and no backup object.
 */
package com.company.product.emulation.plugin.office365.job;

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
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.call.CallResult;
import com.company.product.api.plugin.plugins.office365.job.backup.Office365BackupJob;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginBackupObject;
import com.company.product.api.plugin.plugins.office365.model.Office365PluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/**
 * The Microsoft 365 backup on its job emulator (made by the debug plugin factory): a mailbox is written into the
 * repository as a savepoint of its backup object, in full first and incrementally with the delta state of the last
 * run; a reset state reads it in full again; a job without its item fails for good.
 */
class Office365JobEmulatorServiceTest {

    /**
     * Sends default and dump logging to one SLF4J logger named after this test class.
     */
    private static final LogService LOGS = new LogService() {
        public org.slf4j.Logger getDefaultLogger() { return LoggerFactory.getLogger(Office365JobEmulatorServiceTest.class); }
        public org.slf4j.Logger getDumpLogger() { return getDefaultLogger(); }
    };

    @TempDir
    Path dir;

    @Test
    void mailboxBackupFullThenIncremental() throws Exception {
        // The factory class comes from CommonConstants and is built reflectively; the plugin type
        // picks the job service under test.
        JobService jobs = ((PluginFactory) CommonConstants.defaultDebugPluginFactory.getDeclaredConstructor().newInstance())
                .createPlugin(PluginConstants.PLUGIN_TYPE.OFFICE365).setLogService(LOGS).getJobService();
        // The repository lives in a repo subfolder, so its data is found under
        // repo/repository/data/<backup object>/<savepoint>.
        PluginBackupRepository repo = new PluginBackupRepository().setUuid(UUID.randomUUID().toString()).setName("m365").setType("LOCAL")
                .setPath(dir.resolve("repo").toString()).setDataStorageType(RepositoryConstants.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
        // The item is 3 × 1024 × 1024 = 3,145,728 bytes with proprietary change tracking; its
        // identifier also names the image file, disk0_<identifier>.img.
        Office365BackupJob backup = new Office365BackupJob().setName("m365-backup").setTenantId("tenant-1")
                .setSourceItem(new JobObjectInfo("0d1e6f1a-mailbox-guid", "Adele Vance")).setSourceItemType("MAILBOX")
                .setSourceItemSize(3L * 1024 * 1024).setTargetBackupRepository(repo)
                .setDiffTrackingMode(JobConstants.DIFF_TRACKING_MODE.PROPRIETARY);

        List<JobStateInfo> reports = new ArrayList<>();
        // Single-slot array so the lambda in run can store the newest custom state; it holds the
        // last state the job sent, or null until one is sent.
        byte[][] state = new byte[1][];
        assertEquals(CallResult.RESULT.OK, run(jobs, backup, reports, state, null).getResult());
        BackupFinishedJobStateInfo first = (BackupFinishedJobStateInfo) reports.getLast();
        String bo = first.getBackupObject().getUuid();
        String sp1 = first.getSavepointUuids()[0];
        // The savepoint's content is one image file named disk0_ plus the item identifier.
        assertTrue(Files.isRegularFile(dir.resolve("repo/repository/data").resolve(bo).resolve(sp1)
                .resolve("disk0_0d1e6f1a-mailbox-guid.img")));

        // the next run, with the delta state of the first, adds an incremental savepoint to the same backup object
        backup.setTargetBackupObject(new JobObjectInfo(bo, "Adele Vance")).setCustomState(state[0]);
        // Pointing the job at the existing backup object and passing the first run's state is what
        // must make this run incremental.
        assertEquals(CallResult.RESULT.OK, run(jobs, backup, reports, state, null).getResult());
        // A fresh repository emulator reads the raw metadata and the backup object is taken from
        // its map by UUID, so the savepoint list is the persisted history in order.
        Office365PluginBackupObject listed = (Office365PluginBackupObject) new UniversalRepositoryServiceEmulator(LOGS, null, null)
                .getMetadata(repo).getOne().getMap().get(bo);
        List<Office365PluginSavepoint> savepoints = listed.getSavepoints();
        assertEquals(List.of(RepositoryConstants.SAVEPOINT_TYPE.FULL, RepositoryConstants.SAVEPOINT_TYPE.INCREMENTAL),
                savepoints.stream().map(Office365PluginSavepoint::getType).toList());
        assertEquals("0d1e6f1a-mailbox-guid", savepoints.get(1).getSourceIdentifier());
        // a reset delta state reads the mailbox in full
        assertEquals(CallResult.RESULT.OK, run(jobs, backup.setResetDifferentialState(true), reports, state, null).getResult());
        assertEquals(RepositoryConstants.SAVEPOINT_TYPE.FULL, ((BackupFinishedJobStateInfo) reports.getLast()).getBackupObject()
                .getSavepoints().getFirst().getType());

        // a job without its item fails for good, writes nothing and says why
        List<NotificationService.ID> events = new ArrayList<>();
        // Only this run passes an event list, so events posted by the earlier runs are not
        // counted; the finished report of the failed run must carry no backup object.
        CallResult missing = run(jobs, backup.setSourceItem(null), reports, state, events);
        assertEquals(CallResult.RESULT.FAILED, missing.getResult());
        assertFalse(missing.canRetry());
        assertNull(((BackupFinishedJobStateInfo) reports.getLast()).getBackupObject());
        assertEquals(List.of(NotificationService.ID.error18), events);
    }

    /**
     * Runs one job through the job service and returns its result. Progress reports go into
     * reports, each custom state the job sends overwrites state[0] and is accepted, and the stop
     * listener never asks for a stop. events may be null, and then posted events are dropped
     * instead of recorded.
     */
    private static CallResult run(JobService jobs, Office365BackupJob job, List<JobStateInfo> reports, byte[][] state,
            List<NotificationService.ID> events) throws Exception {
        JobProgressListener progress = new JobProgressListener() {
            public boolean report(JobStateInfo s) { return reports.add(s); }
            public JobStateInfo getLastReport() { return reports.isEmpty() ? null : reports.getLast(); }
            public void reportTransportModes(Set<JobConstants.TRANSPORT_MODE> m, boolean s) { }
        };
        PluginEventListener posted = new PluginEventListener() {
            public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
                return new PluginEventHolder() {
                    public NotificationService.ID getId() { return id; }
                    public NotificationService.SEVERITY getSeverity() { return null; }
                    public Object getInstance() { return null; }
                    // Only posting records the ID; creating a holder alone does not.
                    public void post() { if (events != null) events.add(id); }
                };
            }
            // The exception variant is treated exactly like the plain one.
            public PluginEventHolder create(NotificationService.ID id, Exception e, Hint... hints) { return create(id, hints); }
            public void post(PluginEventHolder holder) { holder.post(); }
        };
        return jobs.execute(new ExecuteJobRequest().setJob(job).setJobProgressListener(progress)
                .setCustomStateListener(s -> { state[0] = s; return true; }).setJobStopListener(() -> false).setJobEventListener(posted));
    }
}
