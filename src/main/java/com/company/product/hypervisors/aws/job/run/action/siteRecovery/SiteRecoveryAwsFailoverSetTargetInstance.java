package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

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
}
