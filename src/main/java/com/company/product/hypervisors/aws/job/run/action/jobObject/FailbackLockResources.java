/*
 * Plugs into the shared backup locking flow through two hooks: the job types it accepts, and
 * lockResources. lockResources locks up to three items in a fixed order (replica, then failover
 * instance, then return target) and stops at the first lock that fails, returning that response.
 * Returning null means every lock that was needed was taken.
 */
package com.company.product.hypervisors.aws.job.run.action.jobObject;

import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.AbstractBackupLockResources;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Locks, exclusively, what an EC2 failback works on: the replica image, the instance the failover
 * launched from it (copied back and then powered off) and the instance the failback returns to,
 * when it still exists.
 */
@Component(FailbackLockResources.BEAN_NAME)
@Scope("prototype")
public class FailbackLockResources extends AbstractBackupLockResources {

    public static final String BEAN_NAME = "AwsFailbackLockResources";

    /**
     * Only failback, unlike FailbackInitJobObject and FailbackJobCleanup, which also accept site
     * recovery jobs.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILBACK);

    private static final LockingConstants.LOCK_REASON REASON = LockingConstants.LOCK_REASON.REPLICA_FAILBACK_JOB_RUN;

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected RunJobObjectActionResponse lockResources(RunJobObjectActionRequest request, Job job, SourceObject sourceObject,
            LockOwner owner) throws Exception {
        Ami replica = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // The replica is locked first. If that fails, nothing else is locked and its failure
        // response is returned as is.
        RunJobObjectActionResponse failed = lockSource(job, owner, replica, true, REASON);
        if (failed != null) {
            return failed;
        }
        // Prefers the vid that FailbackGetReplicaVm stored in the context. When that is unset, it
        // falls back to the vid recorded on the replica image.
        String failoverVid = request.getContext().getFailoverTargetVid() != null ? request.getContext().getFailoverTargetVid()
                : replica.getFailoverTargetVid();
        Identifiable failoverInstance = failoverVid == null ? null : InventoryUtils.get(gr, failoverVid);
        // A failover vid whose item is no longer in the inventory is not locked, and no failure
        // results from that.
        if (failoverInstance != null) {
            failed = lockTargetItem(job, owner, replica, failoverInstance, REASON);
            if (failed != null) {
                return failed;
            }
        }
        Identifiable target = sourceObject.getTargetVid() == null ? null : InventoryUtils.get(gr, sourceObject.getTargetVid());
        // Returns null when there is no target, or when the target is the failover instance
        // already locked above. For example, a failover vid X and a target vid X return here, so
        // the same item is not locked twice.
        if (target == null || (failoverVid != null && failoverVid.equals(sourceObject.getTargetVid()))) {
            return null;
        }
        // Null on success, or the failure response of this last lock.
        return lockTargetItem(job, owner, replica, target, REASON);
    }
}
