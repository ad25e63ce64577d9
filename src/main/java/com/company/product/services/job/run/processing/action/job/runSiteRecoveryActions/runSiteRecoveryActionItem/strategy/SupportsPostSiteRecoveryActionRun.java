package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;

/**
 * An action-level step that runs after the main run of a site recovery action, whatever its result.
 */
public interface SupportsPostSiteRecoveryActionRun {

    RunSiteRecoveryActionResponse postRun(RunSiteRecoveryActionRequest request) throws Exception;

    default int getPostRunWeight() {
        return 1;
    }
}
