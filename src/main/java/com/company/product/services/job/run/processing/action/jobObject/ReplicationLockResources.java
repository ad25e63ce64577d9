/*
 * Supplies AbstractBackupLockResources with the locking step for replication jobs, the only
 * supported type. It locks the source VM first and then its replica, always in that order. The
 * replica is locked only when the source lock returned no failure and the job object names a
 * target that is found. When nothing is locked beyond the source, the response returned is null.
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
 * Locks the source VM of a replication (exclusively when the run is set to lock sources
 * exclusively) and its replica, exclusively, when the replica exists.
 */
@Component(ReplicationLockResources.BEAN_NAME)
@Scope("prototype")
public class ReplicationLockResources extends AbstractBackupLockResources {

    public static final String BEAN_NAME = "ReplicationLockResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    @Override
    protected Set<Job.TYPE> getSupportedJobTypes() {
        return SUPPORTED_JOB_TYPE;
    }

    @Override
    protected RunJobObjectActionResponse lockResources(RunJobObjectActionRequest request, Job job, SourceObject sourceObject,
            LockOwner owner) throws Exception {
        Identifiable sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // Whether the source lock is exclusive comes from the run context's flag; both the source
        // and replica locks use the REPLICATION_JOB_RUN reason.
        RunJobObjectActionResponse failed = lockSource(job, owner, sourceItem, request.getContext().isLockSourceExclusively(),
                LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN);
        // A non-null response from lockSource is returned at once, so no replica lock is attempted
        // after a failed source lock; when no target vid is recorded yet, the method ends here
        // with null.
        if (failed != null || sourceObject.getTargetVid() == null) {
            return failed;
        }
        Identifiable replica = InventoryUtils.get(gr, sourceObject.getTargetVid());
        // A target vid whose item is not found is treated like having no replica: nothing more is
        // locked and null is returned.
        return replica == null ? null : lockTargetItem(job, owner, sourceItem, replica, LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN);
    }
}
