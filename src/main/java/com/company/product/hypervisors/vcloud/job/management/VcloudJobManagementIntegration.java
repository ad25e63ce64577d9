package com.company.product.hypervisors.vcloud.job.management;

import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.integration.DefaultJobManagementIntegration;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Cloud Director job management: as for the types without an integration of their own, except that in a backup copy a
 * vApp's backup gets the backups of its VMs (its child backups) as child job objects when the job is saved, as the job
 * inventory check gives them after a backup run.
 */
@Component
public class VcloudJobManagementIntegration extends DefaultJobManagementIntegration {

    @Autowired
    private GenericResolver gr;

    @Override
    public void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
        if (job.getType() != Job.TYPE.BACKUP_COPY || !(InventoryUtils.get(gr, jo.getSourceVid()) instanceof BackupObject backup)) {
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
            jo.addChild(childObject);
            job.getChildObjects().add(childObject);
        }
    }
}
