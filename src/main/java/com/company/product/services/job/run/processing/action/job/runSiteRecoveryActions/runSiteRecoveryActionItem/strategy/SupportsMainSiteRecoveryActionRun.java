package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

/**
 * An action-level step of the main run of a site recovery action.
 */
public interface SupportsMainSiteRecoveryActionRun {

    RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception;

    default int getRunWeight() {
        return 1;
    }
}
