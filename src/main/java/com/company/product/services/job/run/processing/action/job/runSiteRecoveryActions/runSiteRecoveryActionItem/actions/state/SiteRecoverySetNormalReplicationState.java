package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.state;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Marks the replica of the item as a normal replica again once it was failed back.
 */
@Component("SiteRecoverySetNormalReplicationState")
@Scope("prototype")
public class SiteRecoverySetNormalReplicationState extends AbstractSetReplicationState {

    @Override
    protected VirtualMachine.REPLICATION_STATE getState() {
        return VirtualMachine.REPLICATION_STATE.NORMAL;
    }
}
