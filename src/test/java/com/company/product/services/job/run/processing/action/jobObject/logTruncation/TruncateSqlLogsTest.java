package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.transporter.TransporterServiceEmulator;
import com.company.product.hypervisors.physical.job.PhysicalJobRunTest;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.CreateVmwareDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.vmware.vim25.mo.VsphereInventory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Behind the repository licence check: a VMware backup of two Windows VMs with SQL Server log truncation and a
 * guest credential truncates the logs of the databases of the first one's instance (its guest, the emulated machine at
 * its address) and raises "SQL Server not found" for the second, which runs none.
 */
class TruncateSqlLogsTest {

    /**
     * The nanoTime suffix keeps the VM, credential and job names of this run apart from those left
     * by earlier runs, so the name lookups below that take get(0) find this run's objects.
     */
    private static final String TAG = "tsl" + System.nanoTime();

    @Test
    void truncatesTheInstancesLogsAndFindsNoSqlServerOnTheOther() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        String vc = TAG + "-vc.lab.local";
        String[] names = {TAG + "-sql", TAG + "-nosql"};
        for (int i = 0; i < 2; i++) {
            // copies of the inventory's Windows VM db-01, each at its own address
            VsphereInventory.addVm(vc, "vm-" + names[i], names[i], "vm-101", null, true);
            VsphereInventory.entity(vc, "vm-" + names[i]).attributes.put("ipAddress", "10.0.86." + (i + 1));
        }
        // The folder address must match names[0]'s ipAddress set above; changing one without the
        // other moves the instance to the wrong VM.
        File instance = new File(TransporterServiceEmulator.getTransporterEmulatorFolder("10.0.86.1"), "mssql/SQL2019");
        Files.createDirectories(new File(instance, "Sales").toPath());
        // The content is non-empty so that the final isEmpty assertion can only pass if the run
        // truncated the file.
        Files.writeString(new File(instance, "Sales/Sales_log.ldf").toPath(), "transactions");
        long jobId = ProgramInside.system(() -> {
            VmwareDiscoveryService vmware = ProgramInside.bean(VmwareDiscoveryService.class);
            VmwareDiscoveryItem di = vmware.create(new CreateVmwareDiscoveryItemRequest().setName(TAG + "-vc").setType(VmwareDiscoveryItem.TYPE.VC)
                    .setHost(vc).setUsername("administrator@vsphere.local").setPassword("secret"));
            // The refresh after creation is what loads the VMs added above into the inventory, so
            // the name lookups that follow can find them.
            vmware.refresh(new RefreshDiscoveryItemRequest(di).setAfterChange(true));
            String[] vids = new String[2];
            gr.read(() -> {
                for (int i = 0; i < 2; i++) {
                    // get(0) throws if discovery did not bring in a VM with the tag-unique name,
                    // which fails the test before the job is saved.
                    vids[i] = InventoryTypeService.toVid(gr.getMultipleByAttribute(VirtualMachine.class, null, "name", names[i]).get(0));
                }
            });
            String credential = InventoryTypeService.toVid(gr.saveInNew(new Credential().setName(TAG).setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername("Administrator").setPassword("secret")));
            long id = ProgramInside.bean(JobFacade.class).save(new JobDto().setType("BACKUP").setName(TAG).setHvType("VMWARE").setSources(vids)
                    .setTargetStorageVid(InventoryTypeService.toVid(VmwareBehindLicenceRunTest.repository(TAG))));
            // The truncation mode and the per-object flag and credential are set after the facade
            // save, inside a write transaction. They cover every job object of the job, so both
            // VMs are asked to truncate.
            gr.write(() -> {
                Job job = gr.get(Job.class, id);
                job.getJobOptions().setSqlLogTruncationMode(JobOptions.LOG_TRUNCATION_MODE.ALWAYS);
                for (JobObject jo : gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, job)) {
                    jo.setSqlLogTruncationEnabled(true).setSqlLogTruncationCredentialVid(credential);
                }
            });
            // Both inventory-check reasons run synchronously for all VMware jobs before the setup
            // returns, so the job is checked before it runs.
            for (IctService.REASON reason : new IctService.REASON[] {IctService.REASON.AFTER_HYPERVISOR_DISCOVERY,
                    IctService.REASON.AFTER_REPOSITORY_DISCOVERY}) {
                ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(reason, CommonConstants.HvType.VMWARE));
            }
            return id;
        });
        PhysicalJobRunTest.run(jobId);
        // Only descriptions that start with Error105 are kept; other events of the job are
        // ignored.
        List<String> truncationEvents = ProgramInside.system(() -> gr.getMultipleByAttribute(Event.class, null, "jobId", jobId)).stream()
                .map(Event::getDescription).filter(d -> d != null && d.startsWith("Error105")).toList();
        // Comparing whole lists means exactly one Error105 event is allowed, the one for names[1].
        // A truncation failure on the first VM would add a second entry and fail here.
        assertEquals(List.of(Lang.get("notification.error105.text", Lang.get("services.job.scripting.sql.title"), names[1],
                Lang.get("notification.error105.reason.sqlserver.not.found"))), truncationEvents);
        // This proves the first VM's truncation reached the instance's database log.
        assertTrue(Files.readString(new File(instance, "Sales/Sales_log.ldf").toPath()).isEmpty(), "the instance's log is truncated");
    }
}
