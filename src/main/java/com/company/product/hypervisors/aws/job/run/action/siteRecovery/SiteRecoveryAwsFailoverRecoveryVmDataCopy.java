package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRunWithPost;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Launches the AWS instance of a failover item from its replica: the job object step AwsRecoveryVmDataCopy run for the site recovery object.
 */
@Component("SiteRecoveryAwsFailoverRecoveryVmDataCopy")
@Scope("prototype")
public class SiteRecoveryAwsFailoverRecoveryVmDataCopy extends AbstractJobObjectStepRunWithPost {

    @Override
    protected String getJobObjectStepName() {
        return "AwsRecoveryVmDataCopy";
    }
}
