package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRunWithPost;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Launches the original AWS instance of a failback item again from the copied data: the job object step AwsFailbackRecoveryVmDataCopy run for the site recovery object.
 */
@Component("SiteRecoveryAwsFailbackRecoveryVmDataCopy")
@Scope("prototype")
public class SiteRecoveryAwsFailbackRecoveryVmDataCopy extends AbstractJobObjectStepRunWithPost {

    @Override
    protected String getJobObjectStepName() {
        return "AwsFailbackRecoveryVmDataCopy";
    }

    /**
     * The launched instance (the step's target) is what the item switched to: the steps after it power it on, or
     * remove it after a test, instead of the failover instance.
     */
    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        RunSiteRecoveryActionItemResponse response = super.run(request);
        if (response.isSucceeded()) {
            request.getActionItemContext().setFailoverTargetVid(request.getSiteRecoveryObject().getTargetVid());
        }
        return response;
    }
}
