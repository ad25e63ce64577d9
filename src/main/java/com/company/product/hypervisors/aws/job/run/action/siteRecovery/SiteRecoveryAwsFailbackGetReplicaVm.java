package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Finds the failed-over AWS replica instance of a failback item: the job object step AwsFailbackGetReplicaVm run for the site recovery object.
 */
@Component("SiteRecoveryAwsFailbackGetReplicaVm")
@Scope("prototype")
public class SiteRecoveryAwsFailbackGetReplicaVm extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "AwsFailbackGetReplicaVm";
    }
}
