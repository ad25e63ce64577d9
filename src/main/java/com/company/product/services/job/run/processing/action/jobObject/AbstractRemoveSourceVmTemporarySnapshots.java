package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;


/**
 * Before the data copy snapshots the source VM, removes the temporary snapshot an earlier attempt
 * of the job object took and left behind (a copy that failed or was stopped before it removed its
 * snapshot), so snapshots do not pile up on the source across retries. A snapshot that cannot be
 * removed is reported; the copy goes on with a new one.
 */
public abstract class AbstractRemoveSourceVmTemporarySnapshots extends AbstractReplicaVmAction implements SupportsMainJoRun {

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        JobObjectRunContext context = request.getContext();
        String snapshotId = context.getTemporarySnapshotId();
        if (snapshotId == null) {
            return RunJobObjectActionResponse.skipped();
        }
        try {
            VirtualMachine vm = getVm(context.getSourceObject().getSourceVid());
            if (vm != null) {
                removeSnapshot(vm, snapshotId);
            }
            context.setTemporarySnapshotId(null);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            alerter.warn("the temporary snapshot " + snapshotId + " of " + context.getSrcInfo().getName() + " was not removed: " + t.getMessage());
            return RunJobObjectActionResponse.skipped(t);
        }
    }
}
