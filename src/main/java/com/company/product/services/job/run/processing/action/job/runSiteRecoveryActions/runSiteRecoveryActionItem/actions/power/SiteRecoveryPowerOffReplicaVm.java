/*
 * Points the shared power-off step at the item's replica vid, taken from getReplicaVmVid;
 * isRequired keeps its default, so a power-off that throws fails the item as retryable.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.power;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Powers off the failed-over replica once a failback has copied its data back.
 */
@Component("SiteRecoveryPowerOffReplicaVm")
@Scope("prototype")
public class SiteRecoveryPowerOffReplicaVm extends AbstractPowerOffVm {

    /**
     * The base class's skips still apply: test mode, the failed-over flag, and a missing or
     * already-off machine.
     */
    @Override
    protected String getVmVid(RunSiteRecoveryActionItemRequest request) {
        return getReplicaVmVid(request);
    }
}
