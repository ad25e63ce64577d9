/*
 * Runs before any lock, for replication jobs only. When the reattached source object's source vid
 * resolves to a backup object, the base class's repository check decides the response; any other
 * source passes unchecked. Exceptions, including an unsupported job type, end as retryable
 * failures.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.precondition.AbstractEnforcePreconditions;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Preconditions of a VMware replication from a backup before anything is locked: the repository of the source
 * backup must be licensed, attached, consistent and out of maintenance, or the object fails without locking.
 */
@Component(ReplicationEnforcePreconditionsBeforeLock.BEAN_NAME)
@Scope("prototype")
public class ReplicationEnforcePreconditionsBeforeLock extends AbstractEnforcePreconditions {

    public static final String BEAN_NAME = "VmwareReplicationEnforcePreconditionsBeforeLock";

    /**
     * The only job type the check at the start of run accepts.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICATION);

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            Job job = request.getContext().getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            // Only a backup source has a repository to check; a source vid that resolves to a VM,
            // or to nothing, falls through to success.
            if (InventoryUtils.get(gr, sourceObject.getSourceVid()) instanceof BackupObject) {
                return checkSourceRepository(job, sourceObject);
            }
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Marked retryable, since the failure was raised before anything was locked.
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
