/*
 * Tests that job execution steps are copied into JobExecutionStepLog rows while the setting
 * system.job.use.aptare.integration is true, and that two scheduled tasks maintain those rows. It
 * builds a VC discovery item whose refresh finds VM web-01, a transporter with a local backup
 * repository, and a backup job of that VM, then creates a running step through step() and polls
 * for its row. The row is put back to WAITING and an old row is inserted; the update and removal
 * tasks are then run at once through runNow by their localized names, and their effects are polled
 * for. Finally the setting is switched off, and a step created afterwards must have no row.
 */
package com.company.product.services.aptare;

import static com.company.product.services.util.schedule.core.PlatformBackgroundServicesTest.runNow;
import static com.company.product.services.util.schedule.core.PlatformBackgroundServicesTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.aptare.core.log.model.JobExecutionStepLog;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CreateBackupRepositoryRequest;
import com.company.product.services.backup.core.dto.MaintenanceInfo;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.operations.SaveJobOperation;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.nio.file.Files;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * With the data-collector feed switched on, the execution step of a VMware backup job's VM (a vCenter of the
 * vSphere stand-in, discovered; a local repository as target) is fed into a log row as the step is created: VM, its container, job, options; the
 * 1-minute task brings the row of the running step to the step's state, the 6-hour task removes rows older than the
 * retention while newer ones stay. With the feed switched off, a new step gets no row.
 */
class DataCollectorJobTest {

    @Test
    void feedsStepsAndRunsItsUpdateAndCleanupTasks() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        // A nanoTime suffix keeps the names of this run apart from rows of earlier runs in the
        // same database.
        String name = "aptare-84-" + System.nanoTime();
        // Milliseconds are zeroed; the row's start date is later compared with this value to the
        // millisecond.
        DateTime started = DateTime.now().minusMinutes(3).withMillisOfSecond(0);
        Job job = ProgramInside.system(() -> {
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(name).setHost(name + ".lab.local")
                    .setUsername("administrator@vsphere.local").setPassword("secret").setType(VmwareDiscoveryItem.TYPE.VC));
            // Refreshing after creation fills the inventory with the item's VMs, which the lookup
            // below needs.
            vmware.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            String[] vm = new String[1];
            // Lambdas cannot assign a local, hence the one-element array. The filter keeps only
            // the web-01 of this discovery item, since other items can have a VM of that name, and
            // orElseThrow fails the test if the refresh found none; toVid turns the VM into the
            // identifier the job's sources take.
            gr.read(() -> vm[0] = gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.COLUMN_NAME, "web-01").stream()
                    .filter(v -> di.getId().equals(v.getDiscoveryItem().getId())).map(InventoryTypeService::toVid).findFirst().orElseThrow());
            // the backup's target: a local repository on a transporter (the emulator answers), as their services add them
            TransporterHost th = new TransporterHost().setType(TransporterHost.TYPE.GENERIC).setName(name).setHost(name + "-tr.lab.local")
                    .setPort(9446).setStateInfo(StateInfo.createAfterInitialCreationState()).setRuntimeInfo(new RuntimeInfo())
                    .setAllowRepositoryManagementCapability(true).setAdded(DateTime.now());
            th.applyEditChanges();
            TransporterHost transporter = gr.saveInNew(th);
            ProgramInside.bean(TransporterService.class).discover(new DiscoverTransporterRequest().setTransporterHost(transporter));
            // Forever-incremental, fast compression, no deduplication or encryption; the path is a
            // fresh temporary directory, so each run gets an empty repository.
            CreateBackupRepositoryRequest create = new CreateBackupRepositoryRequest().setDataStorageType(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL)
                    .setCompression(Storage.COMPRESSION.FAST).setDeduplication(false).setEncryption(false);
            create.setTransporterId(transporter.getId()).setName(name).setType(BackupRepository.TYPE.LOCAL)
                    .setPath(Files.createTempDirectory(name).toString()).setPreventModification(false).setMaintenanceInfo(new MaintenanceInfo());
            BackupRepository repository = ProgramInside.bean(BackupService.class).create(create);
            // The feed is switched on before the job is saved and before any step exists.
            settings.setValue("system.job.use.aptare.integration", "true");
            // The job has one source, the web-01 VM, and the new repository as its target; the
            // saved Job is what this call hands back.
            return ProgramInside.bean(SaveJobOperation.class).run(new SaveJobRequest().setDto(new JobDto().setName(name).setType("BACKUP")
                    .setHvType("VMWARE").setSources(vm).setTargetStorageVid(InventoryTypeService.toVid(repository))));
        });
        JobExecutionStep step = step(job, started);
        // The row is written by the feed, not by this thread, so it is polled for with a bound of
        // 30 rather than read once.
        JobExecutionStepLog row = waitFor(() -> rowOf(gr, step), 30);
        assertEquals("web-01", row.getName());
        assertEquals(name, row.getJobName());
        assertEquals(Job.TYPE.BACKUP, row.getType());
        assertNotNull(row.getServerHost());
        // The summary itself is the failure message, so a mismatch shows what was written.
        assertTrue(row.getJobOptionsSummary().startsWith("App-aware mode: "), row.getJobOptionsSummary());
        assertEquals(started.getMillis(), row.getStartDate().getMillis());

        // the step moves on while the feed row still shows it waiting: the update task brings the row to the step
        ProgramInside.system(() -> {
            // Only the row changes; the step stays RUNNING, so a RUNNING row afterwards can only
            // come from the update task.
            gr.writeInNew(() -> gr.save(gr.get(JobExecutionStepLog.class, row.getId()).setCurrentState(JobExecutionStepLog.CURRENT_STATE.WAITING)));
            return null;
        });
        // A row for a negative step id, created 31 days ago, which the removal task must delete.
        JobExecutionStepLog old = ProgramInside.system(() -> gr.saveInNew(new JobExecutionStepLog().setJobExecutionStepId(-84L)
                .setName("vm-84-old").setJobName(name).setType(Job.TYPE.BACKUP).setCreated(DateTime.now().minusDays(31))));
        runNow(Lang.get("aptare.scheduling.service.update"));
        // Polls until the update task has brought the row to RUNNING; the non-null return ends the
        // wait.
        waitFor(() -> read(gr, row.getId()).getCurrentState() == JobExecutionStepLog.CURRENT_STATE.RUNNING ? row : null, 30);

        runNow(Lang.get("aptare.scheduling.service.removal"));
        // read returns null once the row is deleted, which ends this wait.
        waitFor(() -> read(gr, old.getId()) == null ? old : null, 30);
        // The fed row, created minutes ago, must survive the same removal run.
        assertNotNull(read(gr, row.getId()), "a row within the retention stays");

        ProgramInside.system(() -> {
            settings.setValue("system.job.use.aptare.integration", "false");
            return null;
        });
        // Created after the switch-off, so no row may appear for it.
        JobExecutionStep unfed = step(job, started);
        ProgramInside.system(() -> {
            // Both steps and their executions are set to SUCCEEDED, each save in its own write
            // transaction, so the job has no running execution once the test ends.
            for (JobExecutionStep s : new JobExecutionStep[] {step, unfed}) {
                gr.writeInNew(() -> gr.save(gr.get(JobExecutionStep.class, s.getId()).setState(JobExecutionStep.STATE.SUCCEEDED)));
                gr.writeInNew(() -> gr.save(gr.get(JobExecution.class, s.getJobExecution().getId()).setState(JobExecution.STATE.SUCCEEDED)));
            }
            return null;
        });
        // With the feed off, the lookup for the new step finds nothing.
        assertNull(rowOf(gr, unfed));
    }

    /** A running step of the job's VM in a new execution, as the run engine creates it. */
    private static JobExecutionStep step(Job job, DateTime started) throws Exception {
        // Creates a new execution of the job and a RUNNING step in it for the job's first object,
        // started at the given time; the step is returned so the caller can look up its row.
        return ProgramInside.system(() -> {
            JobExecution execution = ProgramInside.bean(JobExecutionService.class).createExecution(false, null, job, null, new String[0],
                    null, null, null, null, null, null, null, null, null, false, false);
            GenericResolver gr = ProgramInside.bean(GenericResolver.class);
            JobObject[] object = new JobObject[1];
            // The job is reloaded by id inside a read so its objects come from the stored job; its
            // first object is the single VM source.
            gr.read(() -> object[0] = gr.get(Job.class, job.getId()).getObjects().get(0));
            return ProgramInside.bean(JobExecutionStepService.class).create(job, execution, object[0], JobExecutionStep.STATE.RUNNING, null,
                    started, null);
        });
    }

    private static JobExecutionStepLog rowOf(GenericResolver gr, JobExecutionStep step) throws Exception {
        return ProgramInside.system(() -> {
            JobExecutionStepLog[] r = new JobExecutionStepLog[1];
            // Looks the row up by the step's id in a new read transaction, so rows committed by
            // the feed are visible; the result is null while none exists.
            gr.readInNew(() -> r[0] = gr.getSingleByAttribute(JobExecutionStepLog.class, null, "jobExecutionStepId", step.getId()));
            return r[0];
        });
    }

    private static JobExecutionStepLog read(GenericResolver gr, Long id) throws Exception {
        return ProgramInside.system(() -> {
            JobExecutionStepLog[] r = new JobExecutionStepLog[1];
            // Reads by row id in a new read transaction; the result is null once the removal task
            // has deleted the row.
            gr.readInNew(() -> r[0] = gr.get(JobExecutionStepLog.class, id));
            return r[0];
        });
    }
}
