/*
 * Points the shared power-off step at the item's source vid, taken from getSourceVmVid, and keeps
 * the default that the item fails when the power-off throws.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.power;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Powers off the original VM a failback writes the replica's data back to.
 */
@Component("SiteRecoveryFailbackPowerOffSourceVm")
@Scope("prototype")
public class SiteRecoveryFailbackPowerOffSourceVm extends AbstractPowerOffVm {

    /**
     * The inherited skips still apply: test mode, a failed-over replica, and a missing or
     * already-off machine.
     */
    @Override
    protected String getVmVid(RunSiteRecoveryActionItemRequest request) {
        return getSourceVmVid(request);
    }
}
