/*
 * Chooses the locks a backup or file-level backup job object takes. The source item is resolved
 * once from inventory and passed to both lock calls, so the source lock and the target backup lock
 * refer to the same item. Locks are taken in order, source then target. A non-null response from
 * the source lock is returned without trying the target.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks the source of a backup for the job object (exclusively when the run is set to lock sources
 * exclusively) and the target backup in its repository.
 */
@Component(BackupLockResources.BEAN_NAME)
@Scope("prototype")
public class BackupLockResources extends AbstractBackupLockResources {

    public static final String BEAN_NAME = "BackupLockResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.FILE_LEVEL);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected RunJobObjectActionResponse lockResources(RunJobObjectActionRequest request, Job job, SourceObject sourceObject,
            LockOwner owner) throws Exception {
        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // Whether the source lock is exclusive comes from this request's run context rather than
        // from the job.
        RunJobObjectActionResponse failed = lockSource(job, owner, sourceItem, request.getContext().isLockSourceExclusively(),
                LockingConstants.LOCK_REASON.BACKUP_JOB_RUN);
        if (failed != null) {
            return failed;
        }
        // Whatever the target lock returns, null or not, becomes the result of the whole method.
        return lockTargetBackup(request, job, owner, sourceObject, sourceItem, LockingConstants.LOCK_REASON.BACKUP_JOB_RUN);
    }
}
