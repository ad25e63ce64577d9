package com.company.product.services.job.run.processing.action.siteRecovery;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;

/**
 * A delegating site recovery item step whose job object step also has a post run (closing the
 * plugin job of a data copy, releasing selected transporters): the post run of the item runs the
 * post run of the same step instance its main run used.
 */
public abstract class AbstractJobObjectStepRunWithPost extends AbstractJobObjectStepRun implements SupportsPostSiteRecoveryActionItemRun {

    @Override
    public RunSiteRecoveryActionItemResponse postRun(RunSiteRecoveryActionItemRequest request) {
        try {
            JobObjectAction action = getCreatedStep();
            // Nothing to close when the main run never created the step.
            if (!(action instanceof SupportsPostJoRun postRun)) {
                return RunSiteRecoveryActionItemResponse.skipped();
            }
            RunJobObjectActionRequest joRequest = toJobObjectRequest(request);
            RunJobObjectActionResponse response = postRun.postRun(joRequest);
            copyBack(joRequest.getContext(), request.getActionItemContext());
            return toItemResponse(response);
        } catch (Throwable t) {
            alerter.error(t);
            return RunSiteRecoveryActionItemResponse.failed(t);
        }
    }
}
