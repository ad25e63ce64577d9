package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.SupportsPostRun;

/**
 * A delegating action-level site recovery step whose job step also has a post run (removing what
 * the main run set up): the action's post run runs the post run of the same step instance.
 */
public abstract class AbstractJobStepRunWithPost extends AbstractJobStepRun implements SupportsPostSiteRecoveryActionRun {

    @Override
    public RunSiteRecoveryActionResponse postRun(RunSiteRecoveryActionRequest request) throws Exception {
        try {
            JobAction action = getCreatedStep();
            if (!(action instanceof SupportsPostRun postRun)) {
                return RunSiteRecoveryActionResponse.succeeded();
            }
            return toActionResponse(postRun.postRun(toJobRequest(request)));
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionResponse.failed(t);
        }
    }
}
