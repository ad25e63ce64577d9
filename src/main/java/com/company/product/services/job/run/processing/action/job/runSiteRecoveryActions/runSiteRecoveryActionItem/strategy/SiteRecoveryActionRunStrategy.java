/*
 * Contract for building the main and post steps of one site recovery action type from the run's
 * context.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;

/**
 * Builds the action-level workflow of one site recovery action type.
 */
public interface SiteRecoveryActionRunStrategy {

    GetSiteRecoveryActionActionsResponse getActions(JobRunContext context);
}
