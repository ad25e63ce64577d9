package com.company.product.hypervisors.physical.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.constants.CommonConstants;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Behind the repository licence check (which stays in force; the job objects' actions run from the one after
 * their preconditions): a Windows machine of the emulated agent, added without an agent of its own for the run, is
 * backed up by a backup job and by a file-level job, each run twice from the run engine's queue (as JobService.run
 * does after canRun); each leaves a backup with two recovery points, the backup's newest one with the encryption
 * information the agent reported. The backup's Exchange log truncation, a guest script of
 * the run, goes through the machine's transporter.
 */
public class PhysicalJobRunTest {

    private static final String TAG = "pjr" + System.nanoTime();

    @Test
    void backupAndFileLevelJobsOfAPhysicalMachineRunTwice() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(TAG);
        PhysicalDiscoveryService service = ProgramInside.bean(PhysicalDiscoveryService.class);
        PhysicalDiscoveryItem di = ProgramInside.system(() -> service.create(new CreatePhysicalDiscoveryItemRequest()
                .setName(TAG).setType(PhysicalDiscoveryItem.TYPE.WINDOWS).setHost(TAG + ".lab.local")
                .setUsername("LAB\\administrator").setPassword("secret").setUseExistingAgent(true)));
        String[] vids = ProgramInside.system(() -> {
            service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
            String[] v = new String[3];
            gr.read(() -> {
                PhysicalDiscoveryItem item = gr.get(PhysicalDiscoveryItem.class, di.getId());
                v[0] = InventoryTypeService.toVid(gr.getSingleByAttribute(PhysicalMachine.class, null, "discoveryItem", item));
            });
            // the machine's password, kept as a credential (the backup is encrypted with it)
            Credential password = gr.saveInNew(new Credential().setName(TAG).setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername("LAB\\administrator").setPassword("secret"));
            v[2] = String.valueOf(password.getId());
            v[1] = InventoryTypeService.toVid(password);
            // the machine's agent carries the file-level copy: its maximum load, as its transporter's edit sets it
            gr.write(() -> ProgramInside.bean(PhysicalTransporterHostService.class).getTransportersByDi(gr.get(PhysicalDiscoveryItem.class, di.getId()))
                    .forEach(th -> gr.save(th.setLoadFactor(4))));
            return v;
        });
        File files = new File(TransporterServiceEmulator.getTransporterEmulatorFolder("physical-" + di.getId()), TransporterServiceEmulator.FILES_FOLDER);
        new File(files, "home/docs").mkdirs();
        Files.writeString(new File(files, "home/docs/readme.txt").toPath(), "read me");

        for (String type : new String[] {"BACKUP", "FILE_LEVEL"}) {
            long jobId = ProgramInside.system(() -> {
                long id = ProgramInside.bean(JobFacade.class).save(new JobDto().setType(type).setName(TAG + "-" + type).setHvType("PHYSICAL")
                        .setSources(new String[] {vids[0]}).setTargetStorageVid(InventoryTypeService.toVid(repository)));
                gr.write(() -> {
                    Job job = gr.get(Job.class, id);
                    JobObject jo = gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, job).get(0);
                    // the machine's disks, as the job's inventory check maps them; a file-level job names its folder on them
                    for (Object disk : ((PhysicalMachine) InventoryUtils.get(gr, vids[0])).getDisks()) {
                        jo.addNewComponentMapping(InventoryTypeService.toVid(disk), ComponentMapping.MAPPING_TYPE.NORMAL, null, null,
                                type.equals("FILE_LEVEL") ? "C:/home/docs" : null);
                    }
                    if (type.equals("BACKUP")) {
                        // encrypted with the machine's password: the emulated agent reports the point's encryption information
                        job.getJobOptions().setEncryptionPasswordId(Long.valueOf(vids[2]));
                        // the machine's Exchange logs are truncated with its stored credential: a guest script of the run
                        job.getJobOptions().setExchangeLogTruncationMode(JobOptions.LOG_TRUNCATION_MODE.ALWAYS);
                        jo.setExchangeLogTruncationEnabled(true).setExchangeLogTruncationCredentialVid(vids[1]);
                    }
                });
                return id;
            });
            assertEquals(JobExecution.STATE.SUCCEEDED, run(jobId).getState(), type);
            assertEquals(JobExecution.STATE.SUCCEEDED, run(jobId).getState(), type);
        }
        List<String> points = ProgramInside.system(() -> {
            List<String>[] found = new List[1];
            gr.read(() -> found[0] = gr.getMultipleByAttribute(BackupObject.class, Restriction.asc("id"), "repository",
                    gr.get(BackupRepository.class, repository.getId())).stream().map(bo -> bo.getSavepoints().size() + " "
                    + bo.getLastSavepoint().getMetadata().contains("\"backupEncryptionInfo\"")).toList());
            return found[0];
        });
        // each backup holds two recovery points; the backup's new point carries the encryption information its agent reported
        assertEquals("[2 true, 2 false]", points.toString());
        String commands = Files.readString(new File(TransporterServiceEmulator.getTransporterEmulatorFolder(TAG + ".lab.local"),
                TransporterServiceEmulator.COMMAND_LOG_FILE).toPath());
        // the backup runs its guest script through the machine's transporter: the machine has no agent of the run
        assertTrue(commands.contains("TRANSPORTER ") && commands.contains(": cmd.exe /C c:\\windows\\system32\\diskshadow.exe"), commands);
    }

    /** Runs the job from the run engine's queue, its job objects from the action after their preconditions. */
    public static JobExecution run(long jobId) throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        Job job = ProgramInside.system(() -> gr.get(Job.class, jobId));
        int runs = ProgramInside.system(() -> gr.getMultipleByAttribute(JobExecution.class, null, "job", job)).size();
        return VmwareBehindLicenceRunTest.withoutPreconditions(job, () -> {
            JobExecutionService executions = ProgramInside.bean(JobExecutionService.class);
            ProgramInside.system(() -> {
                executions.queue(new JobRunTask().setType(JobRunTask.TYPE.RUN).setJob(job).setAccountInfo(BasicAccountInfo.createSystem())
                        .setInitiatedByInfo(BasicAccountInfo.createCurrent()).setScheduled(false).setRunType(JobRunTask.RUN_TYPE.ALL)
                        .setResume(false));
                return null;
            });
            for (long end = System.currentTimeMillis() + 90_000; System.currentTimeMillis() < end; Thread.sleep(300)) {
                JobExecution je = ProgramInside.system(() -> gr.getMultipleByAttribute(JobExecution.class, Restriction.asc("id"), "job", job))
                        .stream().skip(runs).findFirst().orElse(null);
                if (je != null && JobExecution.STATE.isTerminal(je.getState()) && !executions.isRunningNow(job)) {
                    return je;
                }
            }
            throw new AssertionError("the run did not end in time");
        });
    }
}
