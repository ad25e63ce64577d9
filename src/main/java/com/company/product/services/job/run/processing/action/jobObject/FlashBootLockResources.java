/*
 * Chooses the locks a flash boot job object takes: only the recovery point it boots from, locked
 * through lockSourceSavepoint under the FLASH_BOOT reason. Unlike the backup and backup copy
 * actions, it looks up no source item and locks no target backup.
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
 * Locks the recovery point a VM is booted from, with its backup and repository, for as long as the
 * job object runs.
 */
@Component(FlashBootLockResources.BEAN_NAME)
@Scope("prototype")
public class FlashBootLockResources extends AbstractBackupLockResources {

    public static final String BEAN_NAME = "FlashBootLockResources";

    /**
     * Built once and shared by every prototype instance; it lists only FLASH_BOOT.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.FLASH_BOOT);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected RunJobObjectActionResponse lockResources(RunJobObjectActionRequest request, Job job, SourceObject sourceObject,
            LockOwner owner) throws Exception {
        // The savepoint lock's response is returned as is: null when the lock was taken, otherwise
        // the failure.
        return lockSourceSavepoint(job, owner, sourceObject, LockingConstants.LOCK_REASON.FLASH_BOOT);
    }
}
