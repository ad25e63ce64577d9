package com.company.product.hypervisors.vcloud.job.run.action.job;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginBackupObject;
import com.company.product.api.plugin.plugins.vmware.repository.model.VmwarePluginSavepoint;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.bootstrap.ProgramInside;
import com.company.product.constants.CommonConstants;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.hypervisors.physical.job.PhysicalJobRunTest;
import com.company.product.services.backup.discovery.BackupDiscoveryService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.DatetimeUtils;

import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * Jobs 53, 9: a Cloud Director backup copy of a vApp backup of two VMs (its job object with the VMs' backups as child
 * job objects, as the job inventory check builds them), run from the run queue behind the repository licence check,
 * where one VM's recovery point is missing at the source: the copy of the vApp and of the other VM are removed from the
 * target after the run, so no part of the vApp stays there.
 */
class CleanupVappBackupCopyObjectsRunTest {

    private static final String TAG = "vcc" + System.nanoTime();

    @Test
    void vappCopiedOnlyInPartLeavesNoPointsInTarget() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        BackupRepository source = VmwareBehindLicenceRunTest.repository(TAG);
        BackupRepository target = VmwareBehindLicenceRunTest.repository(TAG + "-copy");
        // the backups a Cloud Director backup of vApp "app" (VMs vm-1, vm-2) records, and the plugin holds them
        String[] names = {"app", "vm-1", "vm-2"};
        UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(source.getUuid()).setType("LOCAL").setPath(source.getPath());
        BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
        String[] vids = new String[3];
        for (int i = 0; i < 3; i++) {
            String uuid = TAG + "-" + names[i];
            BackupObject bo = new BackupObject().setUuid(uuid).setName(names[i]).setHvType(CommonConstants.HvType.VCLOUD)
                    .setSourceType(i == 0 ? BackupObject.SOURCE_TYPE.VCLOUD_VAPP : BackupObject.SOURCE_TYPE.VCLOUD_VM)
                    .setIsChild(i > 0).setIsVmTemplate(false).setStats(new BackupObjectStats());
            bo.setCondition(Hierarchical.CONDITION.NORMAL);
            bo.setRepository(source);
            BackupObject[] saved = new BackupObject[1];
            ProgramInside.system(() -> {
                gr.write(() -> saved[0] = gr.save(bo));
                return null;
            });
            vids[i] = InventoryTypeService.toVid(saved[0]);
            VmwarePluginSavepoint sp = new VmwarePluginSavepoint();
            sp.setUuid(uuid + "-sp").setName(names[i]).setCreated(DatetimeUtils.getCurrentDatetime())
                    .setType(RepositoryConstants.SAVEPOINT_TYPE.FULL);
            VmwarePluginBackupObject pbo = new VmwarePluginBackupObject();
            pbo.getSavepoints().add(sp);
            pbo.setUuid(uuid).setName(names[i]).setSourceType(i == 0 ? AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP
                    : AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM);
            metadata.addOrUpdateObject(pbo);
        }
        emulator.updateRepo(pbr, metadata);
        ProgramInside.system(() -> ProgramInside.bean(BackupDiscoveryService.class).discoverRefresh(source));
        // vm-2's recovery point is gone from the source repository: its copy fails
        metadata = emulator.getMetadata(pbr).getOne();
        metadata.removeObject(TAG + "-vm-2");
        emulator.updateRepo(pbr, metadata);

        long jobId = ProgramInside.system(() -> ProgramInside.bean(JobFacade.class).save(new JobDto().setName(TAG).setType("BACKUP_COPY")
                .setHvType("VCLOUD").setSources(new String[] {vids[0]}).setTargetStorageVid(InventoryTypeService.toVid(target))));
        ProgramInside.system(() -> {
            gr.write(() -> {
                Job job = gr.get(Job.class, jobId);
                JobObject vapp = job.getObjects().get(0);
                for (int i = 1; i < 3; i++) {
                    ChildJobObject vm = new ChildJobObject();
                    vm.setPosition(i).setSourceVid(vids[i]).setTargetName(names[i]).setTargetCurrentName(names[i]).setFlags(0L)
                            .setTargetStorageVid(vapp.getTargetStorageVid()).setTargetStorageCurrentVid(vapp.getTargetStorageVid());
                    vapp.addChild(vm);
                    job.getChildObjects().add(vm);
                }
                gr.save(job);
            });
            return null;
        });

        // the failed copy is not retried in this run
        SettingsService settings = ProgramInside.context().getBean("SettingsService", SettingsService.class);
        String retries = ProgramInside.system(() -> settings.getValue("system.job.run.retry.count"));
        ProgramInside.system(() -> {
            settings.setValue("system.job.run.retry.count", "0");
            return null;
        });
        try {
            assertEquals(JobExecution.STATE.FAILED, PhysicalJobRunTest.run(jobId).getState());
        } finally {
            ProgramInside.system(() -> {
                settings.setValue("system.job.run.retry.count", retries);
                return null;
            });
        }
        TreeMap<String, Integer> copied = new TreeMap<>();
        ProgramInside.system(() -> {
            gr.read(() -> gr.getMultipleByAttribute(BackupObject.class, null, "repository", gr.get(BackupRepository.class, target.getId()))
                .forEach(bo -> copied.put(bo.getName(), bo.getSavepoints().size())));
            return null;
        });
        assertEquals("{}", copied.toString());
        PluginBackupRepository copies = new PluginBackupRepository().setUuid(target.getUuid()).setType("LOCAL").setPath(target.getPath());
        assertEquals("[]", emulator.getMetadata(copies).getOne().getBackupObjects().stream()
                .filter(pbo -> !pbo.getSavepoints().isEmpty()).map(AbstractPluginBackupObject::getName).toList().toString());
    }
}
