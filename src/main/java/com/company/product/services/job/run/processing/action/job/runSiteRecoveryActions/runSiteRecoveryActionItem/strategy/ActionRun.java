package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

/**
 * An action run once for a whole site recovery action (e.g. transporter detection, running the
 * action's items). Site recovery action strategies build their workflows of these.
 */
public interface ActionRun {
}
