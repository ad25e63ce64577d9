package com.company.product.services.job.run.processing.action.jobObject.indexing;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.indexing.core.call.CleanupRequest;
import com.company.product.services.indexing.core.call.CreateSavepointRequest;
import com.company.product.services.indexing.core.collect.WindowsFileIndexingCollectService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.scriptExecution.ScriptExecution;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.ValidationUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * After the data copy of a backup with file indexing, records the index of the new recovery
 * point (its disk volumes as the start of the indexing listed them) and removes the indexing
 * scripts from the guest. A backup whose indexing was not started is skipped; a failure here is
 * reported and does not fail the backup.
 */
@Component("FileIndexingFinishAction")
@Scope("prototype")
public class FileIndexingFinishAction extends AbstractFileIndexingAction {

    @Autowired
    private FileIndexingService fileIndexingService;

    @Autowired
    private WindowsFileIndexingCollectService collectService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        FileIndexingState state = context.getActionState(FileIndexingState.class);
        if (state == null) {
            return RunJobObjectActionResponse.skipped();
        }
        try {
            CreateSavepointRequest savepointRequest = toSavepointRequest(context, state);
            if (savepointRequest == null) {
                return RunJobObjectActionResponse.skipped("no recovery point was made");
            }
            fileIndexingService.createSavepoint(savepointRequest);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.skipped(t);
        } finally {
            context.removeActionState(FileIndexingState.class);
            cleanupGuest(context);
        }
    }

    /**
     * The index record of the backup's newest recovery point, or null when the backup made none.
     */
    private CreateSavepointRequest toSavepointRequest(JobObjectRunContext context, FileIndexingState state) throws Exception {
        String targetVid = context.getBackupTargetVid() != null ? context.getBackupTargetVid() : context.getSourceObject().getTargetVid();
        if (!ValidationUtils.isValidVid(targetVid)) {
            return null;
        }
        Job job = context.getJob();
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T execute() {
                Object target = InventoryUtils.get(gr, targetVid);
                if (!(target instanceof BackupObject bo)) {
                    return null;
                }
                Savepoint savepoint = bo.getLastSavepoint();
                if (savepoint == null) {
                    return null;
                }
                return (T) new CreateSavepointRequest()
                        .setJobId(job.getId())
                        .setJobName(job.getName())
                        .setIndexUuid(state.getIndexUuid())
                        .setBackupObjectUuid(bo.getUuid())
                        .setBackupRepositoryUuid(bo.getRepository() == null ? null : bo.getRepository().getUuid())
                        .setSavepointId(savepoint.getId())
                        .setSavepointCreated(savepoint.getCreated())
                        .setFileIndexingDiskVolumeInfoDtos(state.getDiskVolumeInfo());
            }
        });
    }

    private void cleanupGuest(JobObjectRunContext context) {
        try {
            SourceObject sourceObject = gr.reattach(context.getSourceObject());
            Object source = InventoryUtils.get(gr, sourceObject.getSourceVid());
            Object credential = ValidationUtils.isValidVid(sourceObject.getCredentialVid()) ? InventoryUtils.get(gr, sourceObject.getCredentialVid()) : null;
            ScriptExecution scriptExecution = getScriptExecution(context);
            if (source instanceof VirtualMachine vm && credential != null && scriptExecution != null) {
                scriptExecution.init(vm, context);
                collectService.cleanup(CleanupRequest.builder().vm(vm).credential((Identifiable) credential)
                        .stopListener(getStopListener()).scriptExecution(scriptExecution).build());
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }
}
