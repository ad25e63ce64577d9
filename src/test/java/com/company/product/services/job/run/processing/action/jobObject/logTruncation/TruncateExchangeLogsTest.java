package com.company.product.services.job.run.processing.action.jobObject.logTruncation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Job 56 behind the repository licence check: the backup of a Linux machine of the emulated agent whose job asks for
 * Exchange log truncation runs no Windows command (diskshadow) on it.
 */
class TruncateExchangeLogsTest {

    private static final String TAG = "tel" + System.nanoTime();

    @Test
    void aLinuxMachinesBackupRunsNoDiskshadow() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        BackupRepository repository = VmwareBehindLicenceRunTest.repository(TAG);
        PhysicalDiscoveryService service = ProgramInside.bean(PhysicalDiscoveryService.class);
        PhysicalDiscoveryItem di = ProgramInside.system(() -> service.create(new CreatePhysicalDiscoveryItemRequest()
                .setName(TAG).setType(PhysicalDiscoveryItem.TYPE.LINUX).setHost(TAG + ".lab.local")
                .setUsername("root").setPassword("secret").setUseExistingAgent(true)));
        long jobId = ProgramInside.system(() -> {
            service.refresh((RefreshDiscoveryItemRequest) new RefreshDiscoveryItemRequest().setDiscoveryItem(di));
            String[] machine = new String[1];
            gr.read(() -> machine[0] = InventoryTypeService.toVid(gr.getSingleByAttribute(PhysicalMachine.class, null, "discoveryItem",
                    gr.get(PhysicalDiscoveryItem.class, di.getId()))));
            Credential credential = gr.saveInNew(new Credential().setName(TAG).setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                    .setUsername("root").setPassword("secret"));
            long id = ProgramInside.bean(JobFacade.class).save(new JobDto().setType("BACKUP").setName(TAG).setHvType("PHYSICAL")
                    .setSources(new String[] {machine[0]}).setTargetStorageVid(InventoryTypeService.toVid(repository)));
            gr.write(() -> {
                Job job = gr.get(Job.class, id);
                JobObject jo = gr.getMultipleByAttribute(JobObject.class, null, JobObject.JOB_FIELD, job).get(0);
                for (Object disk : ((PhysicalMachine) InventoryUtils.get(gr, machine[0])).getDisks()) {
                    jo.addNewComponentMapping(InventoryTypeService.toVid(disk), ComponentMapping.MAPPING_TYPE.NORMAL, null, null, null);
                }
                job.getJobOptions().setExchangeLogTruncationMode(JobOptions.LOG_TRUNCATION_MODE.ALWAYS);
                jo.setExchangeLogTruncationEnabled(true).setExchangeLogTruncationCredentialVid(InventoryTypeService.toVid(credential));
            });
            return id;
        });
        assertEquals(JobExecution.STATE.SUCCEEDED, PhysicalJobRunTest.run(jobId).getState());
        File log = new File(TransporterServiceEmulator.getTransporterEmulatorFolder(TAG + ".lab.local"), TransporterServiceEmulator.COMMAND_LOG_FILE);
        String commands = log.exists() ? Files.readString(log.toPath()) : "";
        assertFalse(commands.contains("diskshadow"), commands);
        // the emulated agents' machine is one: other tests add it under their own item
        ProgramInside.system(() -> {
            ProgramInside.bean(JobFacade.class).remove(false, jobId);
            service.remove(di);
            return null;
        });
    }
}
