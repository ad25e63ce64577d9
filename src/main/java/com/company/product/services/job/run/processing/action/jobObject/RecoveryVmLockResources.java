/*
 * Acquires replica locks on the VM of a replica failover job object and keeps them for later
 * steps. run checks the job type and source class and resolves the replica VM. For real-time
 * failover it first looks in the parent run's map of lock containers under a failover lock
 * identifier, and returns a failure early if the container found there is not granted. It then
 * requests locks via lockReplicaForRecoveryVm. A fully granted container is stored in the
 * inherited locks field; otherwise hasFailed builds the response.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.CollectionUtils;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;

import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(RecoveryVmLockResources.BEAN_NAME)
@Scope("prototype")
public class RecoveryVmLockResources
        extends AbstractLockResources {

    public static final String BEAN_NAME = "RecoveryVmLockResources";

    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.REPLICA_FAILOVER,
            Job.TYPE.REAL_TIME_REPLICA_FAILOVER
    );

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        // Declared outside the try so the catch can pass whatever was acquired to cleanupLocks; it
        // is still null if the throw happens before lockReplicaForRecoveryVm returns.
        LockContainer replicaLocks = null;
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            assertSupportedJob(job, SUPPORTED_JOB_TYPE);
            SourceObject sourceObject = jobObjectRunContext.getSourceObject();
            assertSupportedSourceTypeClass(sourceObject, InventoryTypeProvider.TYPE_CLASS.VM);
            LockOwner lockOwner = LockOwner.create(job);
            // The cast to VirtualMachine can throw ClassCastException, which lands in the catch as
            // a retryable failure.
            VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            if (job.getType() == Job.TYPE.REAL_TIME_REPLICA_FAILOVER) {
                // fail if the job run already holds a replica lock container for this VM that was not granted
                String lockIdentifier = RealtimeReplicationUtils.getFailoverReplicaLockIdentifier(sourceObject.getSourceVid());
                // The map belongs to the parent job-run context, so containers registered there by
                // other steps of the same run are visible here.
                Map<String, LockContainer> identifierToLockContainer = request.getParentContext().getIdToLockContainer();
                if (identifierToLockContainer.containsKey(lockIdentifier)) {
                    LockContainer existingReplicaLockContainer = identifierToLockContainer.get(lockIdentifier);
                    if (existingReplicaLockContainer.notGranted()) {
                        return hasFailed(existingReplicaLockContainer, true, job, replicaVm, replicaVm);
                    }
                }
            }
            replicaLocks = lockReplicaForRecoveryVm(job, lockOwner, replicaVm);
            // A partial grant counts as failure; the whole container is passed to hasFailed, and
            // the locks field is left unchanged.
            if (!replicaLocks.areAllGranted()) {
                return hasFailed(replicaLocks, true, job, replicaVm, replicaVm);
            }
            // Assigned only after every lock is granted, so this method never stores a partly
            // granted container.
            locks = replicaLocks;
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Runs before the failure response is built, so locks acquired before the exception
            // are handed to cleanupLocks.
            cleanupLocks(replicaLocks);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
