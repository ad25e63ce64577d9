/*
 * Chooses the locks a replica failback job object takes, all under the REPLICA_FAILBACK_JOB_RUN
 * reason. The replica named by the source vid is locked first, and a non-null response from that
 * lock is returned as the failure. Only after that lock succeeds is the VM named by the target vid
 * looked up and locked as a target item tied to the replica.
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
 * Locks, exclusively, the replica a failback copies from and the VM it returns to, when that VM
 * exists.
 */
@Component(FailbackLockResources.BEAN_NAME)
@Scope("prototype")
public class FailbackLockResources extends AbstractBackupLockResources {

    public static final String BEAN_NAME = "FailbackLockResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected RunJobObjectActionResponse lockResources(RunJobObjectActionRequest request, Job job, SourceObject sourceObject,
            LockOwner owner) throws Exception {
        Identifiable replica = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // The exclusive flag is the literal true, so the run context's exclusive setting, which
        // BackupLockResources reads, has no effect here.
        RunJobObjectActionResponse failed = lockSource(job, owner, replica, true, LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN);
        if (failed != null || sourceObject.getTargetVid() == null) {
            return failed;
        }
        Identifiable target = InventoryUtils.get(gr, sourceObject.getTargetVid());
        // A target vid that names no item in inventory gets no lock, and null is returned with
        // only the replica locked.
        return target == null ? null : lockTargetItem(job, owner, replica, target, LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN);
    }
}
