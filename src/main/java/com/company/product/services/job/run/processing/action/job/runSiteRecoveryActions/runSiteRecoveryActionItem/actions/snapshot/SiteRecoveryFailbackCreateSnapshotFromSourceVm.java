/*
 * Reuses the inherited protective snapshot step and changes only which VM it targets: the source
 * VM of the site recovery item, not its replica.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.actions.snapshot;

import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Snapshots the original VM before a failback writes the replica's data back to it.
 */
@Component("SiteRecoveryFailbackCreateSnapshotFromSourceVm")
@Scope("prototype")
public class SiteRecoveryFailbackCreateSnapshotFromSourceVm extends AbstractCreateProtectiveSnapshot {

    /**
     * Supplies the vid for the inherited snapshot logic by taking the source VM's vid from the
     * request.
     */
    @Override
    protected String getVmVid(RunSiteRecoveryActionItemRequest request) {
        return getSourceVmVid(request);
    }
}
