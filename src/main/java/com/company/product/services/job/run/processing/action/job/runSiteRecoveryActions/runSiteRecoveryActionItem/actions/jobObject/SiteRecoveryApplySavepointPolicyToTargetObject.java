package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.jobObject;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Applies the retention (savepoint) policy of the replication job to the replica the item switched to: the job object step ApplySavepointPolicyToTargetObject run for the site recovery object.
 */
@Component("SiteRecoveryApplySavepointPolicyToTargetObject")
@Scope("prototype")
public class SiteRecoveryApplySavepointPolicyToTargetObject extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "ApplySavepointPolicyToTargetObject";
    }
}
