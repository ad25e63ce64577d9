/*
 * Checks which guest commands a backup issues when Exchange log truncation is switched on, for a
 * Linux physical machine on the emulated agent and for a Windows VM from the vSphere inventory.
 * Each test discovers its machine, saves a password credential and a backup job through the
 * facade, then edits the job options and its single job object inside a write transaction before
 * running it. The result is read from the command log that the transporter emulator keeps in a
 * folder per host. Both tests share one tag so that their names differ from those of other runs.
 */
package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.hypervisors.physical.discovery.core.call.CreatePhysicalDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.job.PhysicalJobRunTest;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.vmware.vim25.mo.VsphereInventory;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Behind the repository licence check: the backup of a Linux machine of the emulated agent whose job asks for
 * Exchange log truncation runs no Windows command (diskshadow) on it; that of a Windows VM runs diskshadow with its script.
 */
class TruncateExchangeLogsTest {

    /**
     * System.nanoTime makes the prefix differ between runs, so the repository, items, credentials
     * and jobs made here do not clash by name with earlier ones.
     */
    private static final String TAG = "tel" + System.nanoTime();

    @Test
    void aLinuxMachinesBackupRunsNoDiskshadow() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(TAG);
        PhysicalDiscoveryService service = ProgramInside.bean(PhysicalDiscoveryService.class);
        // The host name built here is the one later used to find the emulator's folder and its
        // command log.
        PhysicalDiscoveryItem di = ProgramInside.system(() -> service.create(new CreatePhysicalDiscoveryItemRequest()
                .setName(TAG).setType(PhysicalDiscoveryItem.TYPE.LINUX).setHost(TAG + ".lab.local")
                .setUsername("root").setPassword("secret").setUseExistingAgent(true)));
        long jobId = ProgramInside.system(() -> {
            // The refresh fills in the machine under the item, and the lookup below needs it to
            // have run first.
            service.refresh(new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
            // A one-element array lets the lambda passed to gr.read hand the vid out, because a
            // lambda cannot assign a local variable.
            String[] machine = new String[1];
            // The item is fetched again by id inside the read, so the attribute match uses an
            // entity from this read, and exactly one machine is expected for it.
            gr.read(() -> machine[0] = InventoryTypeService.toVid(gr.getSingleByAttribute(PhysicalMachine.class, null, "discoveryItem",
                    gr.get(PhysicalDiscoveryItem.class, di.getId()))));
            Credential credential = gr.saveInNew(new Credential().setName(TAG).setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername("root").setPassword("secret"));
            // The machine is the only source, so the job gets one job object, which the write
            // below picks with get(0).
            long id = ProgramInside.bean(JobFacade.class).save(new JobDto().setType("BACKUP").setName(TAG).setHvType("PHYSICAL")
                    .setSources(new String[] {machine[0]}).setTargetStorageVid(InventoryTypeService.toVid(repository)));
            gr.write(() -> {
                Job job = gr.get(Job.class, id);
                JobObject jo = gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, job).get(0);
                // Each disk of the machine is mapped as a NORMAL component of the job object.
                for (Object disk : ((PhysicalMachine) InventoryUtils.get(gr, machine[0])).getDisks()) {
                    jo.addNewComponentMapping(InventoryTypeService.toVid(disk), ComponentMapping.MAPPING_TYPE.NORMAL, null, null, null);
                }
                // Truncation is set both at job level (ALWAYS) and on the object, with its
                // credential, so that a missing diskshadow cannot come from the option being off.
                job.getJobOptions().setExchangeLogTruncationMode(JobOptions.LOG_TRUNCATION_MODE.ALWAYS);
                jo.setExchangeLogTruncationEnabled(true).setExchangeLogTruncationCredentialVid(InventoryTypeService.toVid(credential));
            });
            return id;
        });
        // The run must succeed; otherwise the absence of diskshadow could only mean the backup
        // never got that far.
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(jobId).getState());
        File log = new File(TransporterServiceEmulator.getTransporterEmulatorFolder(TAG + ".lab.local"), TransporterServiceEmulator.COMMAND_LOG_FILE);
        // A missing log counts as no commands, an empty string, which passes the check below.
        String commands = log.exists() ? Files.readString(log.toPath()) : "";
        // The whole log is the failure message, so a failing run shows what was issued.
        assertFalse(commands.contains("diskshadow"), commands);
        // the emulated agents' machine is one: other tests add it under their own item
        ProgramInside.system(() -> {
            // The job is removed first, then the discovery item, so the machine can be added again
            // under another item.
            ProgramInside.bean(JobFacade.class).remove(false, jobId);
            service.remove(di);
            return null;
        });
    }

    @Test
    void aWindowsVmsBackupRunsDiskshadowWithItsScript() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String name = TAG + "-win";
        // a copy of the inventory's Windows VM db-01, at its own address
        VsphereInventory.addVm(name + ".lab.local", "vm-" + name, name, "vm-101", null, true);
        VsphereInventory.entity(name + ".lab.local", "vm-" + name).attributes.put("ipAddress", "10.0.87.1");
        long jobId = ProgramInside.system(() -> {
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(name).setType(VmwareDiscoveryItem.TYPE.VC)
                    .setHost(name + ".lab.local").setUsername("administrator@vsphere.local").setPassword("secret"));
            // The refresh loads the added VM, so the lookup by name below can find it.
            vmware.refresh(new com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest(di).setAfterChange(true));
            String[] vm = new String[1];
            // The first VM with this name is taken; the name is unique through the tag.
            gr.read(() -> vm[0] = InventoryTypeService.toVid(gr.getMultipleByAttribute(VirtualMachine.class, null, "name", name).get(0)));
            String credential = InventoryTypeService.toVid(gr.saveInNew(new Credential().setName(name).setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername("Administrator").setPassword("secret")));
            long id = ProgramInside.bean(JobFacade.class).save(new JobDto().setType("BACKUP").setName(name).setHvType("VMWARE").setSources(vm)
                    .setTargetStorageVid(InventoryTypeService.toVid(VmwareBehindLicenceRunTest.repository(name))));
            gr.write(() -> {
                Job job = gr.get(Job.class, id);
                job.getJobOptions().setExchangeLogTruncationMode(JobOptions.LOG_TRUNCATION_MODE.ALWAYS);
                // One credential serves as the object's guest credential and as its truncation
                // credential.
                gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, job).get(0)
                        .setCredentialVid(credential).setExchangeLogTruncationEnabled(true).setExchangeLogTruncationCredentialVid(credential);
            });
            // Both reasons are run synchronously for the VMware jobs before the id is returned and
            // the job is run.
            for (IctService.REASON reason : new IctService.REASON[] {IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                    IctService.REASON.AFTER_REPOSITORY_DISCOVERY}) {
                ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(reason, CommonConstants.HvType.VMWARE));
            }
            return id;
        });
        // the agent that runs the guest's commands, as downloaded before
        new org.apache.commons.compress.archivers.sevenz.SevenZOutputFile(
                new File(ProgramInside.bean(PackageStorageService.class).getStorageFolder(), "agent-windows-x86.7z")).close();
        File log = new File(TransporterServiceEmulator.getTransporterEmulatorFolder("10.0.87.1"), TransporterServiceEmulator.COMMAND_LOG_FILE);
        // A log left over from an earlier run is deleted, so only this run's commands are checked.
        Files.deleteIfExists(log.toPath());
        // The run's state is not asserted here; only the logged command line is checked.
        PhysicalJobRunTest.run(jobId);
        String commands = log.exists() ? Files.readString(log.toPath()) : "";
        // The backslashes are escaped in Java, so the logged text must contain the path
        // c:\sample_exchange\truncate.dsh after the /s switch.
        assertTrue(commands.contains("diskshadow.exe /s c:\\sample_exchange\\truncate.dsh"), commands);
    }
}
