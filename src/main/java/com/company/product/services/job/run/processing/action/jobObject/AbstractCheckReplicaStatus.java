package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Checks the replication state of the job object's replica before a failover, failback or
 * replication works on it, and keeps the power states of the source VM and the replica on the
 * job object's context for the power steps.
 */
public abstract class AbstractCheckReplicaStatus extends AbstractReplicaVmAction implements SupportsMainJoRun {

    /**
     * The answer for the replica in the given state: null to go on.
     */
    protected abstract RunJobObjectActionResponse check(JobObjectRunContext context, VirtualMachine replica, VirtualMachine.REPLICATION_STATE state);

    /**
     * Whether the job object fails when it has no replica in the inventory (a replication that
     * has not made its replica yet goes on).
     */
    protected boolean isReplicaRequired() {
        return true;
    }

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext context = request.getContext();
            VirtualMachine source = getVm(getSourceVmVid(context));
            if (source != null) {
                context.setSourceVmPowerState(source.getPowerState());
            }
            VirtualMachine replica = getVm(getReplicaVmVid(context));
            if (replica == null) {
                return isReplicaRequired()
                        ? RunJobObjectActionResponse.failed("No replica of " + context.getSrcInfo().getName() + " is in the inventory.")
                        : RunJobObjectActionResponse.succeeded();
            }
            context.setReplicaVmPowerState(replica.getPowerState());
            RunJobObjectActionResponse answer = check(context, replica, replica.getReplicationState());
            return answer != null ? answer : RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(true);
        }
    }
}
