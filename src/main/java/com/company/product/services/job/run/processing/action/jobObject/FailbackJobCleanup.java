package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Removes what an earlier attempt of the failback left before the failback copies data again:
 * the original VM is put back to the protective snapshot that attempt took (and the snapshot is
 * removed), and the savepoints the attempt's copies recorded are forgotten, so the next copy
 * starts from the original VM as it was.
 */
@Component("FailbackJobCleanup")
@Scope("prototype")
public class FailbackJobCleanup extends AbstractReplicaVmAction implements SupportsMainJoRun {

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            if (context.getRetryCount() == 0 || context.getTemporarySnapshotId() == null) {
                return RunJobObjectActionResponse.skipped();
            }
            String snapshotId = context.getTemporarySnapshotId();
            VirtualMachine vm = getVm(getSourceVmVid(context));
            if (vm != null) {
                alerter.info("failback of " + context.getSrcInfo().getName() + ": reverting " + vm.getName() + " to the snapshot of the earlier attempt");
                revertToSnapshot(vm, snapshotId);
                removeSnapshot(vm, snapshotId);
            }
            context.setTemporarySnapshotId(null);
            context.setTemporarySavePointUuids(null);
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
