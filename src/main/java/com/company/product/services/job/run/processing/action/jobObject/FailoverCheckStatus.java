/*
 * Gate for a failover job object, applied to the replica and the replication state handed to
 * check. Any state but FAILOVER returns null and raises no objection. A FAILOVER state returns a
 * skip-run response whose reason names the replica.
 */
package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A replica that was already failed over is not failed over again: the job object is skipped.
 */
@Component("FailoverCheckStatus")
@Scope("prototype")
public class FailoverCheckStatus extends AbstractCheckReplicaStatus {

    @Override
    protected RunJobObjectActionResponse check(JobObjectRunContext context, VirtualMachine replica, VirtualMachine.REPLICATION_STATE state) {
        if (state == VirtualMachine.REPLICATION_STATE.FAILOVER) {
            // This is a skip rather than a failure, unlike the failback check, so a second
            // failover of an already failed-over replica does not fail the job object.
            return RunJobObjectActionResponse.skipRun().setReason("The replica " + replica.getName() + " is already failed over.");
        }
        return null;
    }
}
