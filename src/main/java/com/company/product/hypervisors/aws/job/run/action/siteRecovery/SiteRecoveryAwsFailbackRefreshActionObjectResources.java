/*
 * Gives the shared refresh step the two machines of a failback item to refresh: the site recovery
 * object's source and target, as vids.
 */
package com.company.product.hypervisors.aws.job.run.action.siteRecovery;

import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.refresh.AbstractRefreshItemResources;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;

import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Refreshes the failed-over AWS instance of a failback item and the original instance it goes back to.
 */
@Component("SiteRecoveryAwsFailbackRefreshActionObjectResources")
@Scope("prototype")
public class SiteRecoveryAwsFailbackRefreshActionObjectResources extends AbstractRefreshItemResources {

    @Override
    protected Set<String> getVids(RunSiteRecoveryActionItemRequest request) {
        SourceObject object = request.getSiteRecoveryObject();
        // Both vids go into one Set, so if source and target share a vid, that vid is refreshed
        // once.
        return vids(object.getSourceVid(), object.getTargetVid());
    }
}
