package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

/**
 * Records the replication state of the job object's replica once it switched over or back; the
 * state tells later failovers, failbacks and the replication job what the replica is.
 */
public abstract class AbstractSetReplicationState extends AbstractReplicaVmAction implements SupportsMainJoRun {

    protected abstract VirtualMachine.REPLICATION_STATE getState();

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            VirtualMachine replica = getVm(getReplicaVmVid(context));
            if (replica == null) {
                return RunJobObjectActionResponse.failed("No replica of " + context.getSrcInfo().getName() + " is in the inventory.");
            }
            setReplicationState(replica, getState());
            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
