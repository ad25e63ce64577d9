package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

/**
 * An item action that takes part in the main run of a site recovery action item.
 */
public interface SupportsMainSiteRecoveryActionItemRun {

    RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request);

    /**
     * Relative weight of the action in the item's progress.
     */
    default int getRunWeight() {
        return 1;
    }
}
