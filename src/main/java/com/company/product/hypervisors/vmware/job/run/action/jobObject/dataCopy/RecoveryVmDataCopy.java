package com.company.product.hypervisors.vmware.job.run.action.jobObject.dataCopy;

import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.AbstractReplicaVmAction;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.ValidationUtils;

import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ServiceInstance;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Recovers the VM of a VMware failover from its replica: a VMware replica keeps its recovery
 * points as snapshots, so the replica is reverted to the snapshot of the recovery point the job
 * object selected (none selected, or the newest one: the replica stays as the last replication
 * left it); a real-time failover to a journal point the job object selected reverts the replica to that
 * point's reference snapshot. The replica is the machine the failover switches to; it is recorded on the context for
 * the re-IP and power steps. Nothing stays open for the post run.
 */
@Component(RecoveryVmDataCopy.BEAN_NAME)
@Scope("prototype")
public class RecoveryVmDataCopy extends AbstractReplicaVmAction implements SupportsMainJoRun, SupportsPostJoRun {

    public static final String BEAN_NAME = "VmwareRecoveryVmDataCopy";

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            String replicaVid = getReplicaVmVid(context);
            VirtualMachine replica = getVm(replicaVid);
            if (replica == null) {
                return RunJobObjectActionResponse.failed("No replica of " + context.getSrcInfo().getName() + " is in the inventory.");
            }
            // a real-time failover to the journal point the job object selected reverts the replica to that point's reference snapshot
            String point = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    RealtimeRecoveryPoint selected = gr.reattach(context.getSourceObject()).getSelectedRealtimeRecoveryPoint();
                    return (T) (selected == null ? null : selected.getName());
                }
            });
            if (point != null) {
                String snapshotId = findSnapshot((com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) replica, point);
                if (snapshotId == null) {
                    return RunJobObjectActionResponse.failed("The recovery point " + point + " is not on " + replica.getName() + ".");
                }
                alerter.info("failover of " + context.getSrcInfo().getName() + ": reverting " + replica.getName() + " to the recovery point " + point);
                revertToSnapshot(replica, snapshotId);
                context.setFailoverTargetVid(replicaVid);
                return RunJobObjectActionResponse.succeeded();
            }
            Savepoint[] savepoints = gr.readAndReturn(new com.company.product.services.core.closure.ExecuteAndReturnClosure() {
                @Override
                @SuppressWarnings("unchecked")
                public <T> T execute() {
                    return (T) new Savepoint[] {getSelectedSavepoint(context.getSourceObject()), gr.reattach(replica).getLastSavepoint()};
                }
            });
            Savepoint savepoint = savepoints[0];
            Savepoint last = savepoints[1];
            if (savepoint != null && (last == null || !savepoint.getUuid().equals(last.getUuid()))) {
                String snapshotId = savepoint.getInternalSavepointIdentifier() != null ? savepoint.getInternalSavepointIdentifier() : savepoint.getUuid();
                alerter.info("failover of " + context.getSrcInfo().getName() + ": reverting " + replica.getName() + " to the recovery point " + savepoint.getName());
                revertToSnapshot(replica, snapshotId);
            }
            context.setFailoverTargetVid(replicaVid);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        return RunJobObjectActionResponse.succeeded();
    }

    @Override
    public int getRunWeight(JobObjectRunContext jobObjectRunContext) {
        return 3;
    }

    /** the id of the replica's snapshot of that name (a journal point's reference snapshot), or null */
    private String findSnapshot(com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine replica, String name) throws Exception {
        try (ServiceInstance si = VmwareUtils.createServiceInstance(gr, replica)) {
            VirtualMachineSnapshotInfo info = VmwareUtils.createVm(replica.getMorId(), si).getSnapshot();
            return info == null ? null : findSnapshot(info.getRootSnapshotList(), name);
        }
    }

    private static String findSnapshot(VirtualMachineSnapshotTree[] trees, String name) {
        for (VirtualMachineSnapshotTree tree : trees == null ? new VirtualMachineSnapshotTree[0] : trees) {
            String found = name.equals(tree.getName()) ? tree.getSnapshot().getValue() : findSnapshot(tree.getChildSnapshotList(), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private Savepoint getSelectedSavepoint(SourceObject sourceObject) {
        String vid = gr.reattach(sourceObject).getSavepointVid();
        Object savepoint = ValidationUtils.isValidVid(vid) ? InventoryUtils.get(gr, vid) : null;
        return savepoint instanceof Savepoint sp ? sp : null;
    }
}
