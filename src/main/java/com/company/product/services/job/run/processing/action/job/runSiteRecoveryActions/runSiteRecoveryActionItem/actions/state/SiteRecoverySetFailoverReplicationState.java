/*
 * Fixes the state written by the shared replication-state step to FAILOVER; the realtime failover
 * step inherits this unchanged.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.state;

import com.company.product.services.hypervisor.interfaces.VirtualMachine;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Marks the replica of the item as failed over.
 */
@Component("SiteRecoverySetFailoverReplicationState")
@Scope("prototype")
public class SiteRecoverySetFailoverReplicationState extends AbstractSetReplicationState {

    @Override
    protected VirtualMachine.REPLICATION_STATE getState() {
        // Same value for every item, so a failover always overwrites whatever state the replica
        // had.
        return VirtualMachine.REPLICATION_STATE.FAILOVER;
    }
}
