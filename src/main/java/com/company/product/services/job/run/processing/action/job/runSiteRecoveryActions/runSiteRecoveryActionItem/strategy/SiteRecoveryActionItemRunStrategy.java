package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionItemActionsResponse;

/**
 * Builds the workflow run for each item of one site recovery action type.
 */
public interface SiteRecoveryActionItemRunStrategy {

    GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext context);
}
