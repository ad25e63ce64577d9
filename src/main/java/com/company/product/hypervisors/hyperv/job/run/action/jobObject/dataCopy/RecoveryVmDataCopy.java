/*
 * Fails a Hyper-V replica over within one read and one host call. The read resolves the replica
 * and the UUID of the restore point to use. The replica is then reverted to that snapshot through
 * the discovery service when one was found. Its vid is stored in the run context as the failover
 * target. The post run has nothing to do.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Fails a Hyper-V VM over to its replica: the replica is reverted to the restore point the object
 * names (else its latest one) on its host, and becomes the VM the object switched to (the failover
 * target), which the re-IP, power and original-info steps after it work on. A site recovery
 * failover item runs it for the replica of its replication job object. The host does the work, so
 * nothing stays open for the post run.
 */
@Component(RecoveryVmDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryVmDataCopy extends AbstractJobObjectAction implements SupportsMainJoRun, SupportsPostJoRun {

    public static final String BEAN_NAME = "HypervRecoveryVmDataCopy";

    /**
     * Only replica failover and site recovery jobs are accepted; assertSupportedJob rejects every
     * other job type.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(Job.TYPE.REPLICA_FAILOVER, Job.TYPE.SITE_RECOVERY);

    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            final JobObjectRunContext context = request.getContext();
            assertSupportedJob(context.getJob(), SUPPORTED_JOB_TYPE);
            // The read returns a two-element array holding the replica VM and the restore point
            // UUID, which are unpacked by index below.
            final Object[] found = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    SourceObject sourceObject = gr.reattach(context.getSourceObject());
                    JobObject replicationJobObject = context.getReplicationJobObject() == null ? null : gr.reattach(context.getReplicationJobObject());
                    // The replication job object's target vid is preferred. Without a replication
                    // job object, or when it has no target vid, the object's own source vid is
                    // taken as the replica.
                    String replicaVid = replicationJobObject != null && replicationJobObject.getTargetVid() != null
                            ? replicationJobObject.getTargetVid() : sourceObject.getSourceVid();
                    VirtualMachine replica = InventoryUtils.get(gr, replicaVid) instanceof VirtualMachine vm ? vm : null;
                    // A savepoint vid that resolves to something other than a Savepoint falls back
                    // to the replica's last savepoint, the same as having no savepoint vid at all.
                    Savepoint restorePoint = sourceObject.getSavepointVid() != null
                            && InventoryUtils.get(gr, sourceObject.getSavepointVid()) instanceof Savepoint sp ? sp
                            : replica == null ? null : replica.getLastSavepoint();
                    return (T) new Object[]{replica, restorePoint == null ? null : restorePoint.getUuid()};
                }
            });
            VirtualMachine replica = (VirtualMachine) found[0];
            String restorePointId = (String) found[1];
            if (replica == null) {
                throw new JobActionException("No replica to fail " + context.getSrcInfo() + " over to", false);
            }
            // With no restore point, nothing is reverted, but the replica still becomes the
            // failover target.
            if (restorePointId != null) {
                hypervDiscoveryService.doVmSnapshotAction(new DoVmSnapshotActionRequest()
                        .setVirtualMachine(replica)
                        .setAction(DoVmSnapshotActionRequest.ACTION.REVERT)
                        .setSnapshotId(restorePointId));
            }
            String replicaVid = InventoryTypeService.toVid(replica);
            // Later steps work on the replica by reading this failover target vid from the
            // context.
            context.setFailoverTargetVid(replicaVid);
            alerter.info("Hyper-V replica " + replica.getName() + " failed over"
                    + (restorePointId == null ? "" : " at restore point " + restorePointId));
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            // Exceptions other than JobActionException stay retryable. A JobActionException
            // follows its own flag, so the missing-replica case, built with false, is not retried.
            return RunJobObjectActionResponse.failed(t)
                    .setCanRetry(!(t instanceof JobActionException) || ((JobActionException) t).isCanRetry());
        }
    }

    /**
     * The revert leaves nothing open.
     */
    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        return RunJobObjectActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        // The run declares half the weight that replication's run declares.
        return 50;
    }
}
