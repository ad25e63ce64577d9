package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;

/**
 * One line of the processing log of a site recovery item: which step ran in which phase, its result
 * and how many seconds it took.
 */
public class SiteRecoveryActionItemProcessingLogEntry {

    public enum TYPE {
        MAIN_RUN,
        CLEANUP_RUN,
        POST_RUN
    }

    private final String action;
    private final TYPE type;
    private final RunSiteRecoveryActionItemResponse.RESULT result;
    private final int secondsSpent;

    public SiteRecoveryActionItemProcessingLogEntry(String action, TYPE type, RunSiteRecoveryActionItemResponse.RESULT result, int secondsSpent) {
        this.action = action;
        this.type = type;
        this.result = result;
        this.secondsSpent = secondsSpent;
    }

    public String getAction() {
        return action;
    }

    public TYPE getType() {
        return type;
    }

    public RunSiteRecoveryActionItemResponse.RESULT getResult() {
        return result;
    }

    public int getSecondsSpent() {
        return secondsSpent;
    }
}
