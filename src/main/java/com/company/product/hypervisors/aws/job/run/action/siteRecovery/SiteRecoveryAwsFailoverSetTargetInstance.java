package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Records on the AWS replica (AMI) the instance a failover launched from it: the job object step ApplyFailoverTargetInstanceToAmi run for the site recovery object.
 */
@Component("SiteRecoveryAwsFailoverSetTargetInstance")
@Scope("prototype")
public class SiteRecoveryAwsFailoverSetTargetInstance extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "ApplyFailoverTargetInstanceToAmi";
    }

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        // a TEST run removed its test instance just before: there is no failover instance to record
        return request.isTestMode() ? RunSiteRecoveryActionItemResponse.skipped() : super.run(request);
    }
}
