package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

/**
 * An item action that runs after the item's main run and cleanup, whatever their result.
 */
public interface SupportsPostSiteRecoveryActionItemRun {

    RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request);

    default int getPostRunWeight() {
        return 1;
    }
}
