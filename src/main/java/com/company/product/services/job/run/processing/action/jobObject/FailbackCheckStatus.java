/*
 * Gate for a failback job object, applied to the replica and the replication state handed to
 * check. A null result raises no objection. Any state but FAILOVER, for example a replica that was
 * never failed over, yields a failed response naming the replica.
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
 * Only a failed-over replica can be failed back: a replica in any other state fails the job
 * object.
 */
@Component("FailbackCheckStatus")
@Scope("prototype")
public class FailbackCheckStatus extends AbstractCheckReplicaStatus {

    @Override
    protected RunJobObjectActionResponse check(JobObjectRunContext context, VirtualMachine replica, VirtualMachine.REPLICATION_STATE state) {
        if (state != VirtualMachine.REPLICATION_STATE.FAILOVER) {
            // This is a failed response, not a skip as in the failover check, so the job object
            // ends as failed.
            return RunJobObjectActionResponse.failed("The replica " + replica.getName() + " is not failed over, so it cannot be failed back.");
        }
        return null;
    }
}
