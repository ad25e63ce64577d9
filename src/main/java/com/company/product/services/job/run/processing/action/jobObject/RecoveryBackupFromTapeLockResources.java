/*
 * Supplies the two hooks AbstractBackupLockResources declares, for recoveries of backups from
 * tape. The supported job types contain only RECOVERY_BACKUPS_FROM_TAPE. The locking step loads
 * the job object's source item and locks the target backup under the tape-recovery lock reason;
 * the cartridges themselves are left to other actions.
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
 * Locks the target repository and the target backup a recovery of backups from tape writes to;
 * the cartridges are locked by the tape actions.
 */
@Component(RecoveryBackupFromTapeLockResources.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupFromTapeLockResources extends AbstractBackupLockResources {

    public static final String BEAN_NAME = "RecoveryBackupFromTapeLockResources";

    /**
     * The only job type this locking step is declared for; recoveries of VMs from tape use
     * RecoveryBackupLockResources instead.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected RunJobObjectActionResponse lockResources(RunJobObjectActionRequest request, Job job, SourceObject sourceObject,
            LockOwner owner) throws Exception {
        // The source item is loaded by the source object's vid and handed to lockTargetBackup
        // together with the request, the owner and the source object; the response of that call is
        // returned unchanged.
        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        return lockTargetBackup(request, job, owner, sourceObject, sourceItem, LockingConstants.LOCK_REASON.RECOVERY_BACKUPS_FROM_TAPE);
    }
}
