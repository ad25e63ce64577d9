package com.company.product.hypervisors.vcloud.job.management;

import com.company.product.api.plugin.plugins.vcloud.job.backup.VmMetadata;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.hypervisors.vcloud.discovery.core.model.Vapp;
import com.company.product.hypervisors.vcloud.discovery.core.model.VirtualMachine;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.DefaultJobManagementIntegration;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Cloud Director job management: as for the types without an integration of their own, except that in a backup copy or
 * a recovery a vApp's backup gets the backups of its VMs (its child backups) as child job objects when the job is saved,
 * as the job inventory check gives them after a backup run; a VM to recover maps the disks of the VM its backup holds.
 */
@Component
public class VcloudJobManagementIntegration extends DefaultJobManagementIntegration {

    @Autowired
    private GenericResolver gr;

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
        if (job.getType() != Job.TYPE.BACKUP_COPY && job.getType() != Job.TYPE.RECOVERY_VMS || !(InventoryUtils.get(gr, jo.getSourceVid()) instanceof BackupObject backup)) {
            return;
        }
        for (String uuid : backup.getChildBackupObjectUuidList()) {
            BackupObject child = gr.getSingleByAttribute(BackupObject.class, null, BackupObject.FIELD_UUID, uuid,
                    BackupObject.FIELD_REPOSITORY, backup.getRepository());
            String vid = child == null ? null : InventoryTypeService.toVid(child);
            if (child == null || !child.isAccessible() || jo.getChildren() != null && jo.getChildren().stream().anyMatch(c -> vid.equals(c.getSourceVid()))) {
                continue;
            }
            ChildJobObject childObject = new ChildJobObject()
                    .setPosition(jo.getChildren() == null ? 1 : jo.getChildren().size() + 1)
                    .setSourceVid(vid)
                    .setTargetName(child.getName())
                    .setTargetCurrentName(child.getName())
                    .setTargetVid(jo.getTargetVid())
                    .setTargetLuVid(jo.getTargetLuVid())
                    .setTargetLuCurrentVid(jo.getTargetLuVid())
                    .setTargetStorageVid(jo.getTargetStorageVid())
                    .setTargetStorageCurrentVid(jo.getTargetStorageVid())
                    .setFlags(0L)
                    .setAppAwareEnabled(false)
                    .setExchangeLogTruncationEnabled(false)
                    .setSqlLogTruncationEnabled(false)
                    .setReipEnabled(false);
            if (job.getType() == Job.TYPE.RECOVERY_VMS) {
                mapRecoveryPointDisks(childObject, child);
            }
            jo.addChild(childObject);
            job.getChildObjects().add(childObject);
        }
    }

    /**
     * The disks of the VM the backup's last recovery point holds, found by the point's vApp and the backup's name (the
     * first such VM that has disks).
     */
    private void mapRecoveryPointDisks(ChildJobObject childObject, BackupObject backup) {
        Savepoint point = backup.getLastSavepoint();
        String vappUuid = point == null || point.getMetadata() == null ? null
                : SerializationUtils.getSharedGsonNonPrettyInstance().fromJson(point.getMetadata(), VmMetadata.class).getVappUuid();
        for (Vapp vapp : vappUuid == null ? List.<Vapp>of() : gr.getMultipleByAttribute(Vapp.class, null, "uuid", vappUuid)) {
            for (VirtualMachine vm : gr.getMultipleByAttribute(VirtualMachine.class, null, VirtualMachine.COLUMN_VAPP, vapp, "name", backup.getName())) {
                if (vm.getVirtualDisks() == null || vm.getVirtualDisks().isEmpty()) {
                    // the vApp of that uuid in another Cloud Director may hold the VM without its disks
                    continue;
                }
                vm.getVirtualDisks().forEach(disk -> childObject.addNewComponentMapping(InventoryTypeService.toVid(disk),
                        ComponentMapping.MAPPING_TYPE.NORMAL, null, null, disk.getDiskIdentifier()));
                return;
            }
        }
    }
}
