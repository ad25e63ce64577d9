/*
 * Chooses the locks a backup copy job object takes before it runs. The recovery point it reads is
 * locked first through lockSourceSavepoint, and a non-null response from that call counts as a
 * failure and is returned at once. A copy to tape stops there. A copy to a repository also
 * resolves the source item from inventory and locks the target backup through lockTargetBackup.
 * Both locks use the BACKUP_COPY_JOB_RUN reason.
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
 * Locks the recovery point a backup copy reads, with its backup and repository, and, for a copy to
 * a repository, the target backup in the target repository. A copy to tape locks its cartridges in
 * the tape actions.
 */
@Component(BackupCopyLockResources.BEAN_NAME)
@Scope("prototype")
public class BackupCopyLockResources extends AbstractBackupLockResources {

    public static final String BEAN_NAME = "BackupCopyLockResources";

    /**
     * Built once and shared by every prototype instance, since it is static; getSupportedJobTypes
     * returns this same set on each call.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.BACKUP_COPY);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected RunJobObjectActionResponse lockResources(RunJobObjectActionRequest request, Job job, SourceObject sourceObject,
            LockOwner owner) throws Exception {
        RunJobObjectActionResponse failed = lockSourceSavepoint(job, owner, sourceObject, LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
        // Example: for a tape copy whose savepoint lock succeeded, failed is null, so null is
        // returned and no target lock is tried.
        if (failed != null || job.isBackupCopyToTape()) {
            return failed;
        }
        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        return lockTargetBackup(request, job, owner, sourceObject, sourceItem, LockingConstants.LOCK_REASON.BACKUP_COPY_JOB_RUN);
    }
}
