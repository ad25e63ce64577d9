package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy;

import com.company.product.services.core.progress.StopListener;

/**
 * An action run for one item (object) of a site recovery action. The item runner hands it the stop
 * listener of the run before calling it.
 */
public interface ActionItemRun {

    void setStopListener(StopListener stopListener);

    StopListener getStopListener();
}
