package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.jobObject;

import com.company.product.services.job.run.processing.action.siteRecovery.AbstractJobObjectStepRun;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Brings the real-time replica of the item to its last reference point before it is failed over: the job object step HandleReferencePointReplicationAction run for the site recovery object.
 */
@Component("SiteRecoveryHandleReferencePointReplicationAction")
@Scope("prototype")
public class SiteRecoveryHandleReferencePointReplicationAction extends AbstractJobObjectStepRun {

    @Override
    protected String getJobObjectStepName() {
        return "HandleReferencePointReplicationAction";
    }
}
