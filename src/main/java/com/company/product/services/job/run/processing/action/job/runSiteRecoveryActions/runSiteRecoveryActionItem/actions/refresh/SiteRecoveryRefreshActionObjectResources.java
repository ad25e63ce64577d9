/*
 * Refreshes the site recovery object's own source and target vids, in that order, rather than
 * those of a replication job object. Either vid may be null, and vids then leaves it out.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.refresh;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes the machine of the site recovery object and its target.
 */
@Component("SiteRecoveryRefreshActionObjectResources")
@Scope("prototype")
public class SiteRecoveryRefreshActionObjectResources extends AbstractRefreshItemResources {

    @Override
    protected Set<String> getVids(RunSiteRecoveryActionItemRequest request) {
        SourceObject object = request.getSiteRecoveryObject();
        // When the source and target vids are equal, they collapse to a single refresh.
        return vids(object.getSourceVid(), object.getTargetVid());
    }
}
