/*
 * Drives a database discovery item end to end against the emulated transporter on a host whose
 * name is made unique by System.nanoTime. Files written into that host's emulator folder before a
 * refresh shape what the emulated host answers, such as a required database login, an existing
 * backup listing or commands that must fail. create and the hand-built requests make the item, and
 * refresh waits for discovery to finish and re-reads the stored item. repository then supplies a
 * local target on the item's transporter, and run saves a job, queues it on the run engine and
 * polls until it ends in the expected state.
 */
package com.company.product.hypervisors.oraclerman;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.company.product.api.services.hypervisor.HypervisorDiscovery;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.oraclerman.discovery.core.OracleRmanDiscoveryService;
import com.company.product.hypervisors.oraclerman.discovery.core.call.CreateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.call.UpdateOracleRmanDiscoveryItemRequest;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.discovery.core.services.OracleRmanDatabaseService;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.operations.ManagePhysicalTransporterOperation;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.facade.HypervisorDiscoveryFacade;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

/**
 * Behind the licence check of OracleRmanDiscoveryFacade.create/update: the database is added and refreshed
 * through the discovery service as the facade does; its host gets a transporter that runs the RMAN and SQL*Plus
 * scripts (the emulated transporter answers them as an open database), and an agent already on the host is reused
 * only once the user confirms it. Removed, the item leaves the transporter in place. A backup job and a recovery job
 * of the database (saved through the job facade, run from the run engine's queue) run their RMAN scripts there. A
 * database that takes only a database login is discovered and backed up signed in with the item's login.
 */
class OracleRmanDiscoveryBehindLicenceTest {

    @Test
    void discoversADatabaseThroughATransporterDeployedOnItsHost() throws Exception {
        // The nanoTime suffix keeps this host, its emulator folder and its transporter apart from
        // those of other tests and earlier runs.
        String host = "ora-" + System.nanoTime();
        // refresh is synchronous, so the returned item already holds the state the discovery
        // reached.
        OracleRmanDiscoveryItem di = refresh(create(host));
        // The message argument prints the item's alert, so a failed discovery shows its reason.
        assertEquals(Stateful.STATE.OK, di.getState(), String.valueOf(di.getStateInfo().getAlert()));
        // The name, open state, size and version checked below are what the emulated host reports
        // for SID ORCL when its folder holds no extra files.
        OracleRmanDatabase database = ProgramInside.system(() -> ProgramInside.bean(OracleRmanDatabaseService.class).getByDi(di));
        assertEquals("ORCL", database.getName());
        assertEquals(OracleRmanDatabase.STATE.OPENED, database.getState());
        assertEquals(2147483648L, database.getSize());
        assertTrue(database.getVersion().contains("19c"), database.getVersion());
        // The transporter found for the item sits on the item's own host and is of the physical
        // type.
        TransporterHost th = ProgramInside.system(() -> ProgramInside.bean(OracleRmanTransporterHostService.class).getTransporterByDi(di));
        assertEquals(host, th.getHost());
        assertEquals(TransporterHost.TYPE.PHYSICAL, th.getType());

        // removed (through the generic discovery facade, keeping the transporter), the database goes, the transporter stays
        ProgramInside.system(() -> {
            // KEEP asks the generic remove to leave the transporter host, which the three checks
            // after this call confirm: the item and its database are gone, but the transporter
            // record is still found by id.
            ProgramInside.bean(HypervisorDiscoveryFacade.class).remove(InventoryTypeService.toVid(di), HypervisorDiscovery.TRANSPORTER_REMOVE_ACTION.KEEP);
            return null;
        });
        assertNull(ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).get(OracleRmanDiscoveryItem.class, di.getId())));
        assertNull(ProgramInside.system(() -> ProgramInside.bean(OracleRmanDatabaseService.class).getByDi(di)));
        assertNotNull(ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class).get(TransporterHost.class, th.getId())));
    }

    @Test
    void reusesAnAgentAlreadyOnTheHostOnlyOnceConfirmed() throws Exception {
        String host = "ora-agent-" + System.nanoTime();
        // A transporter is deployed on the same host before any item exists, so the discovery
        // finds an agent already there.
        DeployPhysicalTransporterRequest agent = new DeployPhysicalTransporterRequest();
        agent.setName(host);
        agent.setHost(host);
        agent.setPort(9446);
        agent.setLocal(false);
        agent.setPreventModification(false);
        agent.setFirewalled(false);
        ProgramInside.system(() -> ProgramInside.bean(ManagePhysicalTransporterOperation.class).deploy(agent));

        // The first refresh does not take over the agent: it stops at INACCESSIBLE, sets
        // confirmToProceed with reason REUSE_PHYSICAL_AGENT and names the host in its alert.
        OracleRmanDiscoveryItem asked = refresh(create(host));
        assertEquals(Stateful.STATE.INACCESSIBLE, asked.getState());
        assertTrue(asked.getConfirmToProceed());
        assertEquals(CommonConstants.CONFIRM_REASON.REUSE_PHYSICAL_AGENT, asked.getConfirmReason());
        assertTrue(asked.getStateInfo().getAlert().getDescription().contains("agent already runs on " + host),
                asked.getStateInfo().getAlert().getDescription());

        // Updating the same item with setConfirmed(true) records the consent, and the refresh that
        // follows proceeds with the existing agent.
        OracleRmanDiscoveryItem confirmed = ProgramInside.system(() -> ProgramInside.bean(OracleRmanDiscoveryService.class)
                .update(new UpdateOracleRmanDiscoveryItemRequest().setDiscoveryItem(asked)
                        .setConfirmed(true)));
        OracleRmanDiscoveryItem di = refresh(confirmed);
        assertEquals(Stateful.STATE.OK, di.getState(), String.valueOf(di.getStateInfo().getAlert()));
        TransporterHost th = ProgramInside.system(() -> ProgramInside.bean(OracleRmanTransporterHostService.class).getTransporterByDi(di));
        // The transporter's name equals the host only because the pre-deployed agent was named
        // after it, so this shows the item uses that agent.
        assertEquals(host, th.getName());
        // Exactly one transporter with this host shows no second one was deployed beside the
        // reused agent.
        assertEquals(1, ProgramInside.system(() -> ProgramInside.bean(GenericResolver.class)
                .getSortedByName(TransporterHost.class, "host", host)).size());
        assertNotNull(ProgramInside.system(() -> ProgramInside.bean(OracleRmanDatabaseService.class).getByDi(di)));
    }

    @Test
    void backsUpAndRecoversADatabaseByItsRmanScriptsOnTheHost() throws Exception {
        String host = "ora-job-" + System.nanoTime();
        OracleRmanDiscoveryItem di = refresh(create(host));
        // The database's vid is what each job names as its single source.
        String database = ProgramInside.system(() -> InventoryTypeService.toVid(ProgramInside.bean(OracleRmanDatabaseService.class).getByDi(di)));
        String repository = repository(di, host);
        // Ids are kept in an array so the finally block removes whichever jobs were saved even
        // when a later step fails; a null slot is a job that was never created.
        Long[] jobs = new Long[2];
        try {
            jobs[0] = run(new JobDto().setType("BACKUP").setTargetStorageVid(repository), host, database);
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            String[] last = new String[1];
            // The one-element array carries the name out of the read lambda; the last savepoint is
            // the backup just made, and its name is the tag expected in the command log.
            gr.read(() -> last[0] = gr.get(OracleRmanDatabase.class, InventoryTypeService.getIdFromVid(database)).getLastSavepoint().getName());
            String tag = last[0];
            assertTrue(tag.startsWith("NBR_"), tag);
            jobs[1] = run(new JobDto().setType("RECOVERY_ORACLE_DATABASE"), host, database);
            String log = Files.readString(new File(TransporterServiceEmulator.getTransporterEmulatorFolder(host),
                    TransporterServiceEmulator.COMMAND_LOG_FILE).toPath());
            // at is where the backup command with this tag sits in the log, or -1 when it is
            // missing.
            int at = log.indexOf("backup-database.rman USING '" + tag + "'");
            for (String script : new String[] {"list-backup-controlfile.rman", "list-backup.rman", "restore-controlfile.rman USING '/u01/",
                    "restore-database.rman", "recover-database.rman", "check-controlfile.sql", "open-resetlogs.rman"}) {
                // Each search starts at the previous match, so the scripts must appear in this
                // order after the backup; a missing backup leaves at at -1 and the check fails at
                // once. For example, with the backup at 500 and list-backup-controlfile.rman at
                // 620, the search for list-backup.rman starts at 620.
                assertTrue(at >= 0 && (at = log.indexOf(script, at)) > 0, script + " after the backup in " + log);
            }
        } finally {
            // Cleanup runs under the system context whether or not the assertions passed.
            ProgramInside.system(() -> {
                for (Long job : jobs) {
                    if (job != null) {
                        ProgramInside.bean(JobFacade.class).remove(true, job);
                    }
                }
                return null;
            });
        }
    }

    @Test
    void signsInWithTheDatabaseLoginOfTheItemWhenItHasOne() throws Exception {
        String host = "ora-login-" + System.nanoTime();
        // the database takes this login only, not the OS authentication
        File folder = TransporterServiceEmulator.getTransporterEmulatorFolder(host);
        // A fresh host's emulator folder may not exist yet, so it is created before the login file
        // is written into it.
        folder.mkdirs();
        // With this file the emulated database takes only this user and password, not the OS
        // authentication.
        Files.writeString(new File(folder, "oracle-ORCL-login.txt").toPath(), "backup_admin/Db-Pass-1");
        // The request carries the same database login as the file, so discovery can only succeed
        // by signing in with it.
        OracleRmanDiscoveryItem di = refresh(ProgramInside.system(() -> ProgramInside.bean(OracleRmanDiscoveryService.class).create(
                new CreateOracleRmanDiscoveryItemRequest().setType(OracleRmanDiscoveryItem.TYPE.LINUX).setDatabaseSid("ORCL").setHost(host)
                        .setSshPort(22).setOsUsername("oracle").setOsPassword("secret").setDbUsername("backup_admin").setDbPassword("Db-Pass-1"))));
        assertEquals(Stateful.STATE.OK, di.getState(), String.valueOf(di.getStateInfo().getAlert()));
        String database = ProgramInside.system(() -> InventoryTypeService.toVid(ProgramInside.bean(OracleRmanDatabaseService.class).getByDi(di)));
        // run expects SUCCEEDED by default, which shows the backup job signed in with the item's
        // database login too.
        long job = run(new JobDto().setType("BACKUP").setTargetStorageVid(repository(di, host)), host, database);
        ProgramInside.system(() -> {
            ProgramInside.bean(JobFacade.class).remove(true, job);
            return null;
        });
    }

    /**
     * A database whose login no longer takes the item's password (changed on the database) shows the refusal in its
     * discovery, and its backup fails once, by the database's ORA-01017 (after "ERROR:", as the tools print it), without
     * running the backup script.
     */
    @Test
    void aRefusedDatabaseLoginIsAlertedAndFailsTheBackupOnce() throws Exception {
        String host = "ora-refused-" + System.nanoTime();
        File folder = TransporterServiceEmulator.getTransporterEmulatorFolder(host);
        folder.mkdirs();
        File login = new File(folder, "oracle-ORCL-login.txt");
        Files.writeString(login.toPath(), "backup_admin/Db-Pass-1");
        OracleRmanDiscoveryItem di = refresh(ProgramInside.system(() -> ProgramInside.bean(OracleRmanDiscoveryService.class).create(
                new CreateOracleRmanDiscoveryItemRequest().setType(OracleRmanDiscoveryItem.TYPE.LINUX).setDatabaseSid("ORCL").setHost(host)
                        .setSshPort(22).setOsUsername("oracle").setOsPassword("secret").setDbUsername("backup_admin").setDbPassword("Db-Pass-1"))));
        String database = ProgramInside.system(() -> InventoryTypeService.toVid(ProgramInside.bean(OracleRmanDatabaseService.class).getByDi(di)));
        String repository = repository(di, host);
        // Changing the file after discovery makes the database refuse the password the item still
        // holds.
        Files.writeString(login.toPath(), "backup_admin/Db-Pass-2");
        OracleRmanDiscoveryItem refused = refresh(di);
        assertEquals(Stateful.STATE.INACCESSIBLE, refused.getState());
        assertTrue(refused.getStateInfo().getAlert().getDescription().contains("invalid credentials"), refused.getStateInfo().getAlert().toString());
        // FAILED is passed as the expected end, so run returns the id instead of asserting
        // success.
        long job = run(new JobDto().setType("BACKUP").setTargetStorageVid(repository), host, database, JobExecution.STATE.FAILED);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // Only the job's events named job.object.processing.failed are kept; exactly one of them
        // is expected, carrying the refusal text.
        List<Event> failed = ProgramInside.system(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", job)).stream()
                .filter(e -> "job.object.processing.failed".equals(e.getName())).toList();
        assertEquals(1, failed.size(), failed.toString());
        assertTrue(failed.get(0).getDescription().contains("ORCL could not be read: Oracle rman error invalid credentials"), failed.toString());
        // No backup-database.rman in the command log shows the job stopped before running the
        // backup script.
        assertFalse(Files.readString(new File(folder, TransporterServiceEmulator.COMMAND_LOG_FILE).toPath()).contains("backup-database.rman"));
        ProgramInside.system(() -> {
            ProgramInside.bean(JobFacade.class).remove(true, job);
            return null;
        });
    }

    /** A refresh whose backup listing fails keeps the savepoints the database already has. */
    @Test
    void aFailedBackupListingKeepsTheSavepointsOfTheDatabase() throws Exception {
        String host = "ora-list-" + System.nanoTime();
        File folder = TransporterServiceEmulator.getTransporterEmulatorFolder(host);
        folder.mkdirs();
        // One line in the backups file gives the database one existing backup, so the first
        // refresh records a savepoint with that name.
        Files.writeString(new File(folder, "oracle-ORCL-backups.txt").toPath(), "NBR_20260101T100000 1001000 2026-01-01 10:00:00\n");
        OracleRmanDiscoveryItem di = refresh(create(host));
        // FAILING_COMMANDS_FILE makes the emulated host fail the command that runs
        // list-backup.rman on the next refresh.
        Files.writeString(new File(folder, TransporterServiceEmulator.FAILING_COMMANDS_FILE).toPath(), "cmdfile=list-backup.rman\n");
        // The returned item is not needed; only the savepoints stored after this failed refresh
        // are checked.
        refresh(di);
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String[] names = new String[1];
        gr.read(() -> names[0] = ProgramInside.bean(OracleRmanDatabaseService.class).getByDi(di).getSavepoints().stream()
                .map(s -> s.getName()).toList().toString());
        // The list still holds the one savepoint from before, so the failed listing removed
        // nothing.
        assertEquals("[NBR_20260101T100000]", names[0]);
    }

    /** The repository a backup job names (here a local one on the database host's transporter). */
    private static String repository(OracleRmanDiscoveryItem di, String host) throws Exception {
        return ProgramInside.system(() -> {
            // The target is a forever-incremental store with fast compression, and with
            // deduplication and encryption off.
            CreateBackupRepositoryRequest create = new CreateBackupRepositoryRequest().setDataStorageType(BackupRepository.DATA_STORAGE_TYPE
                    .FOREVER_INCREMENTAL).setCompression(Storage.COMPRESSION.FAST).setDeduplication(false).setEncryption(false);
            create.setTransporterId(ProgramInside.bean(OracleRmanTransporterHostService.class).getTransporterByDi(di).getId())
                    .setName(host + "-repo").setType(BackupRepository.TYPE.LOCAL).setPreventModification(false)
                    .setPath(Files.createTempDirectory(Path.of("").toAbsolutePath(), host).toString()).setMaintenanceInfo(new MaintenanceInfo());
            BackupRepository created = ProgramInside.bean(BackupService.class).create(create);
            // The repository is attached after it is created, and only then is its vid returned
            // for jobs to target.
            ProgramInside.bean(BackupService.class).attach(new AttachBackupRepositoryRequest().setBr(created));
            return InventoryTypeService.toVid(created);
        });
    }

    /** A job of the type saved through the job facade and run from the run engine's queue (as JobService.run after canRun). */
    private static long run(JobDto dto, String host, String database) throws Exception {
        // Most callers expect the job to succeed; the four-argument form takes another expected
        // end.
        return run(dto, host, database, JobExecution.STATE.SUCCEEDED);
    }

    private static long run(JobDto dto, String host, String database, JobExecution.STATE ends) throws Exception {
        String type = dto.getType();
        // The job is named host-type, bound to the ORACLERMAN type and given the database as its
        // only source; save returns the new job's id.
        long id = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(dto.setName(host + "-" + type)
                .setHvType("ORACLERMAN").setSources(new String[] {database})));
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        // The stored Job is read back because the run task takes the entity, not the DTO.
        Job job = ProgramInside.system(() -> gr.get(Job.class, id));
        ProgramInside.system(() -> {
            // The job is queued as a manual run of all its sources, not a scheduled run and not a
            // resume, under the system account.
            ProgramInside.bean(JobExecutionService.class).queue(new JobRunTask().setType(JobRunTask.TYPE.RUN).setJob(job)
                    .setAccountInfo(BasicAccountInfo.createSystem()).setInitiatedByInfo(BasicAccountInfo.createCurrent())
                    .setScheduled(false).setRunType(JobRunTask.RUN_TYPE.ALL).setResume(false));
            return null;
        });
        // The loop polls every 300 ms and gives up after 120 seconds.
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            JobExecution done = ProgramInside.system(() -> gr.getMultipleByAttribute(JobExecution.class, null, "job", job).stream()
                    .filter(e -> JobExecution.STATE.isTerminal(e.getState())).findFirst().orElse(null));
            // The job counts as ended only when one of its executions is terminal and the engine
            // no longer reports it running.
            if (done != null && !ProgramInside.bean(JobExecutionService.class).isRunningNow(job)) {
                // The type is the assertion message, so a wrong end names the job that ended that
                // way.
                assertEquals(ends, done.getState(), type);
                return id;
            }
        }
        throw new AssertionError(type + " job did not end");
    }

    private static OracleRmanDiscoveryItem create(String host) throws Exception {
        // A LINUX item for SID ORCL reached over SSH port 22 with an OS login and no database
        // login.
        return ProgramInside.system(() -> ProgramInside.bean(OracleRmanDiscoveryService.class).create(
                new CreateOracleRmanDiscoveryItemRequest().setType(OracleRmanDiscoveryItem.TYPE.LINUX).setDatabaseSid("ORCL")
                        .setHost(host).setSshPort(22).setOsUsername("oracle").setOsPassword("secret")));
    }

    /** The refresh the facade starts after a change, here waited for (not in the background). */
    private static OracleRmanDiscoveryItem refresh(OracleRmanDiscoveryItem item) throws Exception {
        return ProgramInside.system(() -> {
            // setAsync(false) makes the refresh finish before the call returns, and the ALERT
            // error target asks for errors to be shown in the item's alert; the item is then
            // re-read by id so the caller gets the state the refresh stored.
            ProgramInside.bean(OracleRmanDiscoveryService.class).refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest()
                    .setDiscoveryItem(item).setAsync(false).setPreferredErrorTarget(AbstractRequest.ERROR_TARGET.ALERT));
            return ProgramInside.bean(GenericResolver.class).get(OracleRmanDiscoveryItem.class, item.getId());
        });
    }
}
