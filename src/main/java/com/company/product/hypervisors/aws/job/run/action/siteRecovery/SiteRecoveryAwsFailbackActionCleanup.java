package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Removes what an earlier failback of the AWS item left before the failback copies data: the job object step AwsFailbackJobCleanup run for the site recovery object.
 */
@Component("SiteRecoveryAwsFailbackActionCleanup")
@Scope("prototype")
public class SiteRecoveryAwsFailbackActionCleanup extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "AwsFailbackJobCleanup";
    }
}
