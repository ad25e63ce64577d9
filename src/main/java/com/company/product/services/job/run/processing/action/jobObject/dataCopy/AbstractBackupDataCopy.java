package com.company.product.services.job.run.processing.action.jobObject.dataCopy;

import com.company.product.api.plugin.features.job.model.backup.BackupFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.operation.CreateOrUpdateSavepointOperation;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.utils.DatetimeUtils;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the data copies that back a source (a VM, a physical machine, its files) up into a repository through a
 * plugin job: the job object's backup in the target repository that the plugin continues, and the accounting of
 * what the plugin reported (the backup object and its new savepoints) as the job object's target.
 */
public abstract class AbstractBackupDataCopy extends AbstractDataCopy {

    @Autowired
    protected CreateOrUpdateSavepointOperation createOrUpdateSavepointOperation;

    /**
     * The job object's backup in this repository, or null before its first backup there.
     */
    protected BackupObject getTargetBackup(SourceObject sourceObject, BackupRepository repository) {
        Object target = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
        if (target instanceof BackupObject bo && bo.getRepository() != null && bo.getRepository().getId().equals(repository.getId())) {
            return bo;
        }
        return null;
    }

    /**
     * Records what the plugin reported: the backup object (found by its uuid in the repository, else created for the
     * source with the given type) with the new savepoints, as the job object's target. A run stopped before the
     * plugin's final report records nothing.
     */
    protected void accountBackup(RunDataCopyResponse copyResponse, SourceObject sourceObject, String targetStorageVid,
            boolean stopped, CommonConstants.HvType hvType, BackupObject.SOURCE_TYPE sourceType) throws Exception {
        JobStateInfo lastState = copyResponse.getLastPluginJobState();
        if (!(lastState instanceof BackupFinishedJobStateInfo finished) || finished.getBackupObject() == null) {
            if (!stopped) {
                throw new JobRunnerException(Lang.get("services.inventory.cannot.find", "backup of " + sourceObject.getSourceVid()));
            }
            return;
        }
        AbstractPluginBackupObject pbo = finished.getBackupObject();
        BackupObject saved = gr.writeAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                SourceObject local = gr.reattach(sourceObject);
                BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
                BackupObject bo = gr.getSingleByAttribute(BackupObject.class, null, BackupObject.FIELD_UUID, pbo.getUuid(),
                        BackupObject.FIELD_REPOSITORY, repository);
                if (bo == null) {
                    Identifiable source = InventoryUtils.getExisting(gr, local.getSourceVid());
                    Job job = local.getJob();
                    bo = new BackupObject()
                            .setUuid(pbo.getUuid())
                            .setName(source.getName())
                            .setHvType(hvType)
                            .setSourceType(sourceType)
                            .setJobUuid(job == null ? null : job.getUuid())
                            .setJobName(job == null ? null : job.getName())
                            .setIsChild(false)
                            .setIsVmTemplate(false)
                            .setStats(new BackupObjectStats());
                    bo.setCondition(Hierarchical.CONDITION.NORMAL);
                    bo.setRepository(repository);
                }
                bo.setUpdated(pbo.getLastUpdated() != null ? pbo.getLastUpdated() : DatetimeUtils.getCurrentDatetime());
                return (T) gr.save(bo);
            }
        });
        BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
        if (pbo.getSavepoints() != null) {
            for (AbstractPluginSavepoint savepoint : pbo.getSavepoints()) {
                createOrUpdateSavepointOperation.addOrUpdateSavepoint(saved, savepoint, repository);
            }
        }
        String targetVid = InventoryTypeService.toVid(saved);
        gr.write(() -> {
            SourceObject local = gr.reattach(sourceObject);
            if (!targetVid.equals(local.getTargetVid())) {
                local.setTargetVid(targetVid);
                gr.save(local);
            }
        });
        sourceObject.setTargetVid(targetVid);
    }
}
