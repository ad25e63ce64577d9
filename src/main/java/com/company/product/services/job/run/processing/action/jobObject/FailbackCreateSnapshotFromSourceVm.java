package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsCleanupJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Snapshots the original VM before a failback writes the replica's data back to it, so the VM
 * can be put back as it was. When the job object's main run ends, a failback that did not
 * complete (the replica is still failed over) reverts the VM to the snapshot; the snapshot is
 * removed either way.
 */
@Component("FailbackCreateSnapshotFromSourceVm")
@Scope("prototype")
public class FailbackCreateSnapshotFromSourceVm extends AbstractReplicaVmAction implements SupportsMainJoRun, SupportsCleanupJoRun {

    static final String SNAPSHOT_NAME_PREFIX = "Failback-";

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            VirtualMachine vm = getVm(getSourceVmVid(context));
            if (vm == null) {
                // No original VM (it was removed): the failback creates a new one.
                return RunJobObjectActionResponse.skipped();
            }
            if (context.getTemporarySnapshotId() != null) {
                // the snapshot an earlier attempt left still protects the VM as it was
                return RunJobObjectActionResponse.succeeded();
            }
            DoVmSnapshotActionResponse response = hypervisorDiscoveryService.doVmSnapshotAction(new DoVmSnapshotActionRequest()
                    .setVirtualMachine(vm)
                    .setAction(DoVmSnapshotActionRequest.ACTION.CREATE)
                    .setSnapshotName(SNAPSHOT_NAME_PREFIX + context.getParentContext().getJobExecutionId()));
            if (response == null || response.getSnapshotId() == null) {
                return RunJobObjectActionResponse.failed("No snapshot of " + vm.getName() + " was created.").setCanRetry(true);
            }
            context.setTemporarySnapshotId(response.getSnapshotId());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    /**
     * A failback is complete once its last step marked the replica a normal replica again; a
     * replica still failed over means the failback stopped part way.
     */
    private boolean isFailedBack(JobObjectRunContext context) {
        VirtualMachine replica = getVm(getReplicaVmVid(context));
        return replica == null || replica.getReplicationState() != VirtualMachine.REPLICATION_STATE.FAILOVER;
    }

    @Override
    public RunJobObjectActionResponse runCleanupAfterMainRun(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        String snapshotId = context.getTemporarySnapshotId();
        try {
            VirtualMachine vm = getVm(getSourceVmVid(context));
            if (snapshotId == null || vm == null) {
                return RunJobObjectActionResponse.succeeded();
            }
            if (!isFailedBack(context)) {
                revertToSnapshot(vm, snapshotId);
            }
            removeSnapshot(vm, snapshotId);
            context.setTemporarySnapshotId(null);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
