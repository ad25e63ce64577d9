package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A replica that is failed over runs as the production machine: the replication must not
 * overwrite it, so its job object is skipped until the replica is failed back. A job object
 * without a replica yet goes on (the data copy creates it).
 */
@Component("ReplicationCheckStatus")
@Scope("prototype")
public class ReplicationCheckStatus extends AbstractCheckReplicaStatus {

    @Override
    protected boolean isReplicaRequired() {
        return false;
    }

    @Override
    protected RunJobObjectActionResponse check(JobObjectRunContext context, VirtualMachine replica, VirtualMachine.REPLICATION_STATE state) {
        if (state == VirtualMachine.REPLICATION_STATE.FAILOVER) {
            return RunJobObjectActionResponse.skipRun().setReason("The replica " + replica.getName() + " is failed over; it is not replicated until it is failed back.");
        }
        return null;
    }
}
