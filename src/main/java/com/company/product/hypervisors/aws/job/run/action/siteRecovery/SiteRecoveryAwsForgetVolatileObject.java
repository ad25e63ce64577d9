package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Forgets the volatile inventory object the AWS item left once its switch-over is done: the job object step ForgetVolatileObject run for the site recovery object.
 */
@Component("SiteRecoveryAwsForgetVolatileObject")
@Scope("prototype")
public class SiteRecoveryAwsForgetVolatileObject extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "ForgetVolatileObject";
    }
}
