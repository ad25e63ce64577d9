package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Keeps the original name and settings of the AWS source instance on the instance the item switched to: the job object step AwsApplyOriginalInfoToTargetObject run for the site recovery object.
 */
@Component("SiteRecoveryAwsVmSetOriginalInfo")
@Scope("prototype")
public class SiteRecoveryAwsVmSetOriginalInfo extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "AwsApplyOriginalInfoToTargetObject";
    }
}
