package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.power;

import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Powers the protected source VM off when the item fails over to its replica. A planned failover
 * must stop the source (its last changes are replicated after that); any other failover powers it
 * off as the action's options say and goes on when the source site cannot be reached.
 */
@Component("SiteRecoveryPowerOffSourceVm")
@Scope("prototype")
public class SiteRecoveryPowerOffSourceVm extends AbstractPowerOffVm {

    @Override
    protected String getVmVid(RunSiteRecoveryActionItemRequest request) {
        return getSourceVmVid(request);
    }

    @Override
    protected boolean isRequired(RunSiteRecoveryActionItemRequest request) {
        return request.isPlannedFailover();
    }

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        JobOptions options = getOptions(request);
        if (!request.isPlannedFailover() && options != null && Boolean.FALSE.equals(options.getPowerSourceVmsOff())) {
            return RunSiteRecoveryActionItemResponse.skipped();
        }
        return super.run(request);
    }
}
