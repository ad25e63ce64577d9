/*
 * Supplies AbstractBackupLockResources with its supported job types and its locking step for VM
 * recoveries, whether from disk or from tape. The locking step locks the job object's source
 * savepoint, under a lock reason chosen by the job type.
 */
package com.company.product.services.job.run.processing.action.jobObject;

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
 * Locks the recovery point a VM is recovered from, with its backup and repository, so it is not
 * removed while the recovery reads it.
 */
@Component(RecoveryBackupLockResources.BEAN_NAME)
@Scope("prototype")
public class RecoveryBackupLockResources extends AbstractBackupLockResources {

    public static final String BEAN_NAME = "RecoveryBackupLockResources";

    /**
     * Flash boot, which the early precondition check accepts, is not listed here, so this locking
     * step is not declared for it.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.RECOVERY_VMS, Job.TYPE.RECOVERY_VMS_FROM_TAPE);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected RunJobObjectActionResponse lockResources(RunJobObjectActionRequest request, Job job, SourceObject sourceObject,
            LockOwner owner) throws Exception {
        // For example, a RECOVERY_VMS_FROM_TAPE job locks under the RECOVERY_VMS_FROM_TAPE reason,
        // while a RECOVERY_VMS job locks under RECOVERY_JOB_RUN.
        LockingConstants.LOCK_REASON reason = job.getType() == Job.TYPE.RECOVERY_VMS_FROM_TAPE
                ? LockingConstants.LOCK_REASON.RECOVERY_VMS_FROM_TAPE : LockingConstants.LOCK_REASON.RECOVERY_JOB_RUN;
        // The request is not used here; the response of lockSourceSavepoint is returned as it is.
        return lockSourceSavepoint(job, owner, sourceObject, reason);
    }
}
