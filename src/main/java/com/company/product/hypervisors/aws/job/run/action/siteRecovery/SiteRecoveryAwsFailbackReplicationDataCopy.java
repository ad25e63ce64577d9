package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRunWithPost;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Copies the data of the failed-over AWS replica of a failback item back: the job object step AwsFailbackReplicationDataCopy run for the site recovery object.
 */
@Component("SiteRecoveryAwsFailbackReplicationDataCopy")
@Scope("prototype")
public class SiteRecoveryAwsFailbackReplicationDataCopy extends AbstractJobObjectStepRunWithPost {

    @Override
    protected String getJobObjectStepName() {
        return "AwsFailbackReplicationDataCopy";
    }
}
