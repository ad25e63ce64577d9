package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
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

    /**
     * The site recovery object as stored, with the region, name and type the init step set up for the failback.
     */
    @Override
    protected SourceObject getStepObject(RunSiteRecoveryActionItemRequest request) {
        return gr.reattach(request.getSiteRecoveryObject());
    }
}
