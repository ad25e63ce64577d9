package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRunWithPost;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Replicates the AWS instance of a test or planned failover item into its replica once more: the job object step AwsReplicationDataCopy run for the site recovery object.
 */
@Component("SiteRecoveryAwsFailoverReplicationDataCopy")
@Scope("prototype")
public class SiteRecoveryAwsFailoverReplicationDataCopy extends AbstractJobObjectStepRunWithPost {

    @Override
    protected String getJobObjectStepName() {
        return "AwsReplicationDataCopy";
    }
}
