/*
 * Holds the ordered main-run and post-run steps of one action-level site recovery workflow, as
 * returned by a strategy's getActions.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;

import java.util.ArrayList;
import java.util.List;

/**
 * The workflow a site recovery strategy built: main-run steps and post-run steps, in order. A step
 * of both phases is the same instance in both lists.
 */
public class GetSiteRecoveryActionActionsResponse {

    private final List<SupportsMainSiteRecoveryActionRun> mainRunActions;
    private final List<SupportsPostSiteRecoveryActionRun> postRunActions;

    /**
     * The wildcard parameters let a strategy pass lists of a more specific step type.
     */
    public GetSiteRecoveryActionActionsResponse(List<? extends SupportsMainSiteRecoveryActionRun> mainRunActions, List<? extends SupportsPostSiteRecoveryActionRun> postRunActions) {
        // Each list is copied, so later changes to the caller's list do not reach this response. A
        // null list becomes an empty one, so readers need no null check.
        this.mainRunActions = mainRunActions == null ? new ArrayList<>() : new ArrayList<>(mainRunActions);
        this.postRunActions = postRunActions == null ? new ArrayList<>() : new ArrayList<>(postRunActions);
    }

    /**
     * Returns the internal list itself, not a copy, so any change made through it changes this
     * response.
     */
    public List<SupportsMainSiteRecoveryActionRun> getMainRunActions() {
        return mainRunActions;
    }

    public List<SupportsPostSiteRecoveryActionRun> getPostRunActions() {
        return postRunActions;
    }
}
