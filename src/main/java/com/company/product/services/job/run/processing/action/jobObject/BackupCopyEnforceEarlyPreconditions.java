/*
 * Runs the early preconditions of backup copy and tape recovery jobs once per action instance. The
 * first run reloads the source backup object from its repository, and the target one if a target
 * vid is set. It then returns the inherited source and target storage check. Later runs return
 * success at once. Prototype scope gives each lookup of the bean its own instance, so the
 * once-only flag is per instance.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditionsForBackups;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Performs precondition checks before an instance is locked.
 */
@Component(BackupCopyEnforceEarlyPreconditions.BEAN_NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class BackupCopyEnforceEarlyPreconditions extends AbstractEnforcePreconditionsForBackups {

    public static final String BEAN_NAME = "BackupCopyEnforcePreconditionsBeforeLock";
    
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP_COPY, Job.TYPE.RECOVERY_VMS_FROM_TAPE, Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

    /**
     * Set in the finally block, so the first attempt sets it even when it fails or throws. Every
     * later call then succeeds without checking again.
     */
    private boolean hasRunOnce = false;
    
    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        if (hasRunOnce) {
            return RunJobObjectActionResponse.succeeded();
        }
        
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            
             RunJobObjectActionResponse response = refreshBackupObjects(jobObjectRunContext.getSourceObject());
             // A failed reload returns its retryable failure before the storage check runs.
             if(!response.isOk()) {
                 return response;
             }

            return checkSourceAndTargetStorage(request);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        } finally {
            hasRunOnce = true;
        }
    }

    /**
     * Always re-load the backup objects from the backups.
     */
    private RunJobObjectActionResponse refreshBackupObjects(SourceObject sourceObject) {
        // The source is reloaded before the target. If the source reload throws, the target is not
        // reloaded.
        try {
            refreshBackupObject(sourceObject.getSourceVid());
            if(sourceObject.getTargetVid()!=null) {
                refreshBackupObject(sourceObject.getTargetVid());
            }
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
        return RunJobObjectActionResponse.succeeded();
    }
    
    private void refreshBackupObject(String backupObjectVid) throws BackupServiceException {
        BackupObject backupObject = InventoryUtils.getExisting(gr, backupObjectVid);
        BackupRepository backupRepository = gr.reattach(backupObject.getRepository());
        // A backup object whose repository reattaches to null is not reloaded.
        if(backupRepository!=null) {
            backupService.refreshBackupObject(backupRepository, backupObject);
        }
    }
}
