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
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.facade.JobFacade;
import com.company.product.services.job.run.jobRunner.VmwareBehindLicenceRunTest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * Jobs 53, 9: a Cloud Director backup copy, saved over two vApp backups, whose VMs' backups the job inventory check
 * (run after a backup run) makes child job objects of the vApps' job objects; run from the run queue behind the
 * repository licence check, where one VM's recovery point of vApp "app" is missing at the source: vApp "web" is copied
 * with its VM, and the copy of "app" and of its other VM are removed from the target after the run, so no part of
 * that vApp stays there.
 */
class CleanupVappBackupCopyObjectsRunTest {

    private static final String TAG = "vcc" + System.nanoTime();

    @Test
    void vappCopiedOnlyInPartLeavesNoPointsInTarget() throws Exception {
        GenericResolver gr = ProgramInside.bean(GenericResolver.class);
        BackupRepository source = VmwareBehindLicenceRunTest.repository(TAG);
        BackupRepository target = VmwareBehindLicenceRunTest.repository(TAG + "-copy");
        // the backups a Cloud Director backup of vApps "app" (VMs vm-1, vm-2) and "web" (VM vm-3) records, each vApp's
        // with its VMs' backups, and the plugin holds them
        String[] names = {"app", "vm-1", "vm-2", "web", "vm-3"};
        boolean[] vapp = {true, false, false, true, false};
        UniversalRepositoryServiceEmulator emulator = new UniversalRepositoryServiceEmulator(null, null, null);
        PluginBackupRepository pbr = new PluginBackupRepository().setUuid(source.getUuid()).setType("LOCAL").setPath(source.getPath());
        BackupEmulatorMetadata metadata = emulator.getMetadata(pbr).getOne();
        String[] vids = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            String uuid = TAG + "-" + names[i];
            BackupObject bo = new BackupObject().setUuid(uuid).setName(names[i]).setHvType(CommonConstants.HvType.VCLOUD)
                    .setSourceType(vapp[i] ? BackupObject.SOURCE_TYPE.VCLOUD_VAPP : BackupObject.SOURCE_TYPE.VCLOUD_VM)
                    .setIsChild(!vapp[i]).setIsVmTemplate(false).setStats(new BackupObjectStats());
            bo.setChildBackupObjectUuids(i == 0 ? List.of(TAG + "-vm-1", TAG + "-vm-2") : i == 3 ? List.of(TAG + "-vm-3") : null);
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
            pbo.setUuid(uuid).setName(names[i]).setSourceType(vapp[i] ? AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP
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
                .setHvType("VCLOUD").setSources(new String[] {vids[0], vids[3]}).setTargetStorageVid(InventoryTypeService.toVid(target))));
        // the job inventory check after a Cloud Director backup run
        ProgramInside.system(() -> {
            ProgramInside.bean(IctService.class).runIctOnAllJobs(RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_BACKUP_JOB_RUN,
                    CommonConstants.HvType.VCLOUD));
            return null;
        });
        TreeMap<String, String> children = new TreeMap<>();
        ProgramInside.system(() -> {
            gr.read(() -> gr.get(Job.class, jobId).getChildObjects().forEach(child -> children.put(child.getSourceVid(),
                    ((ChildJobObject) child).getParentJobObject().getSourceVid())));
            return null;
        });
        assertEquals(new TreeMap<>(Map.of(vids[1], vids[0], vids[2], vids[0], vids[4], vids[3])), children);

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
        assertEquals("{vm-3=1, web=1}", copied.toString());
        PluginBackupRepository copies = new PluginBackupRepository().setUuid(target.getUuid()).setType("LOCAL").setPath(target.getPath());
        // the plugin holds the points of the two copies kept (web and vm-3) only
        assertEquals(2, emulator.getMetadata(copies).getOne().getBackupObjects().stream().filter(pbo -> !pbo.getSavepoints().isEmpty()).count());
    }
}
