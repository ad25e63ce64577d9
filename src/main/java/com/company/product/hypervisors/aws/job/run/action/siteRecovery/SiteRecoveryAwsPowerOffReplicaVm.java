/*
 * Supplies the shared power-off step with the vid of the machine to power off, read from the
 * item's action context.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.power.AbstractPowerOffVm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Powers off the failed-over AWS instance before the failback copies its data back.
 */
@Component("SiteRecoveryAwsPowerOffReplicaVm")
@Scope("prototype")
public class SiteRecoveryAwsPowerOffReplicaVm extends AbstractPowerOffVm {

    @Override
    protected String getVmVid(RunSiteRecoveryActionItemRequest request) {
        // SiteRecoveryAwsFailbackRecoveryVmDataCopy overwrites this vid with the target vid only
        // after its copy succeeds, and SiteRecoveryAwsRemoveTestVm clears it after removing a test
        // instance.
        return request.getActionItemContext().getFailoverTargetVid();
    }
}
