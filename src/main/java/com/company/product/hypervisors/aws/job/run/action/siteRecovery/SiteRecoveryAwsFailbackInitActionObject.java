package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Sets up an AWS failback item: the instance the replica goes back to: the job object step AwsFailbackInitJobObject run for the site recovery object.
 */
@Component("SiteRecoveryAwsFailbackInitActionObject")
@Scope("prototype")
public class SiteRecoveryAwsFailbackInitActionObject extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "AwsFailbackInitJobObject";
    }
}
