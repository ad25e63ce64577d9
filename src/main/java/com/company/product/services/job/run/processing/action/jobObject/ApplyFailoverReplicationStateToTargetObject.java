package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Marks the replica as failed over once the failover recovered it: the replication job leaves
 * it alone and only a failback can take it back.
 */
@Component("ApplyFailoverReplicationStateToTargetObject")
@Scope("prototype")
public class ApplyFailoverReplicationStateToTargetObject extends AbstractSetReplicationState {

    @Override
    protected VirtualMachine.REPLICATION_STATE getState() {
        return VirtualMachine.REPLICATION_STATE.FAILOVER;
    }
}
