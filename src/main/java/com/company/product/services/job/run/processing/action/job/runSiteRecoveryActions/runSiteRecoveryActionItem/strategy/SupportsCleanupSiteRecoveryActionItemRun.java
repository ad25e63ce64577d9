package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

/**
 * An item action that cleans up after its own successful main run, once the item's main run ended.
 */
public interface SupportsCleanupSiteRecoveryActionItemRun {

    RunSiteRecoveryActionItemResponse runCleanupAfterMainRun(RunSiteRecoveryActionItemRequest request);

    default int getCleanupRunWeight() {
        return 1;
    }
}
