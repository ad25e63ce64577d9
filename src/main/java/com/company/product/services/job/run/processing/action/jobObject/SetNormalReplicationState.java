package com.company.product.services.job.run.processing.action.jobObject;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Marks the replica as a normal replica again once it was failed back, so the replication job
 * replicates to it again.
 */
@Component("SetNormalReplicationState")
@Scope("prototype")
public class SetNormalReplicationState extends AbstractSetReplicationState {

    @Override
    protected VirtualMachine.REPLICATION_STATE getState() {
        return VirtualMachine.REPLICATION_STATE.NORMAL;
    }
}
