package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Points the AWS replication job at the machines again once the item was failed back: the job object step AwsReconfigureReplicationJob run for the site recovery object.
 */
@Component("SiteRecoveryAwsReconfigureReplicationJob")
@Scope("prototype")
public class SiteRecoveryAwsReconfigureReplicationJob extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "AwsReconfigureReplicationJob";
    }
}
