/*
 * Turns per-step weights into progress spans for one site recovery item. All three lookups share
 * span, so main, cleanup and post steps are each measured against the same total weight.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call;

import com.company.product.constants.CommonConstants;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsCleanupSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;

import java.util.Map;

/**
 * Weights of the main, cleanup and post steps of a site recovery item, turned into progress spans.
 * Item progress runs from SITE_RECOVERY_PROGRESS_START to PROGRESS_10000, so the spans share that
 * range in proportion to the weights.
 */
public class GetTotalWorkflowWeightResponse {

    /**
     * Width of progress shared out among all the item's steps.
     */
    private static final int RANGE = CommonConstants.PROGRESS_10000 - CommonConstants.SITE_RECOVERY_PROGRESS_START;

    private final int totalWeight;
    private final Map<SupportsMainSiteRecoveryActionItemRun, Integer> mainRunActionWeight;
    private final Map<SupportsCleanupSiteRecoveryActionItemRun, Integer> cleanupRunActionWeight;
    private final Map<SupportsPostSiteRecoveryActionItemRun, Integer> postRunActionWeight;

    public GetTotalWorkflowWeightResponse(int totalWeight, Map<SupportsMainSiteRecoveryActionItemRun, Integer> mainRunActionWeight,
            Map<SupportsCleanupSiteRecoveryActionItemRun, Integer> cleanupRunActionWeight,
            Map<SupportsPostSiteRecoveryActionItemRun, Integer> postRunActionWeight) {
        // The maps are kept as passed, not copied. Lookups use the step instance as key, so
        // callers must pass the same instances that were weighed.
        this.totalWeight = totalWeight;
        this.mainRunActionWeight = mainRunActionWeight;
        this.cleanupRunActionWeight = cleanupRunActionWeight;
        this.postRunActionWeight = postRunActionWeight;
    }

    public int getProgressSpanMainRun(SupportsMainSiteRecoveryActionItemRun action) {
        return span(mainRunActionWeight.get(action));
    }

    public int getProgressSpanCleanupRun(SupportsCleanupSiteRecoveryActionItemRun action) {
        return span(cleanupRunActionWeight.get(action));
    }

    public int getProgressSpanPostRun(SupportsPostSiteRecoveryActionItemRun action) {
        return span(postRunActionWeight.get(action));
    }

    private int span(Integer weight) {
        // A zero total would divide by zero, so each step then gets the whole range.
        if (totalWeight == 0) {
            return RANGE;
        }
        // A step missing from its map counts as weight 0 and gets no span. Multiplying before
        // dividing keeps precision, and integer division rounds down, so spans can sum to a little
        // less than RANGE. For example, with a range of 9000, a total of 7 and a weight of 2, the
        // span is 2*9000/7 = 2571.
        return (weight == null ? 0 : weight) * RANGE / totalWeight;
    }
}
