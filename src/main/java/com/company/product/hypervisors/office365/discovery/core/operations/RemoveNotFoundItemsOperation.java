/*
 * Carries out the removal plan built by MarkInventoryItemsOperation, a map from object type to
 * ids. run wraps removeItems, which walks the types in a fixed order and gives each type its own
 * write. A failing write therefore affects only that type. Types missing from the plan, or with an
 * empty id set, are skipped without logging.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeFolderService;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveNotFoundItemsOperation;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.util.logging.Options;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes the Microsoft 365 objects of a discovery item that its refresh no longer found (the plan
 * left after FilterRemoveListOperation spared the ones still in use). Types go in the order their
 * references need: channels, teams, mailboxes (with their folders), drives, sites (subsites first),
 * groups, type groups. A failure in one type is logged and the later types still run.
 */
@Component("Office365RemoveNotFoundItemsOperation")
public class RemoveNotFoundItemsOperation extends AbstractRemoveNotFoundItemsOperation {

    @Autowired
    private ExchangeFolderService exchangeFolderService;

    /**
     * Entry point for the discovery flow. Exceptions of the operation's own type pass through, and
     * any other exception is wrapped.
     */
    public void run(Office365DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws Office365DiscoveryServiceException {
        try {
            removeItems(di, plannedForRemoval);
        } catch (Office365DiscoveryServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new Office365DiscoveryServiceException(e);
        }
    }

    @Override
    public void removeItems(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) throws Exception {
        // Channels go before their teams.
        remove(di, plannedForRemoval, Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL, TeamChannel.class);
        remove(di, plannedForRemoval, Office365Constants.TYPE.OFFICE365_TEAM, Team.class);
        // Mailbox folders are deleted in a write of their own before the mailboxes. If that write
        // fails, removal of the mailboxes is still tried.
        Set<Long> mailboxIds = plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX);
        if (mailboxIds != null && !mailboxIds.isEmpty()) {
            try {
                gr.write(() -> exchangeFolderService.removeByMailboxes(gr.get(ExchangeMailbox.class, mailboxIds)));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        remove(di, plannedForRemoval, Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX, ExchangeMailbox.class);
        remove(di, plannedForRemoval, Office365Constants.TYPE.OFFICE365_ONE_DRIVE, OneDrive.class);
        Set<Long> siteIds = plannedForRemoval.get(Office365Constants.TYPE.OFFICE365_SHARE_POINT);
        if (siteIds != null && !siteIds.isEmpty()) {
            // Sites are logged and removed here instead of through remove because they must be
            // deleted one at a time in depth order.
            alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.ict.about.to.remove", siteIds.toString());
            try {
                gr.write(() -> {
                    List<SharePoint> sites = new ArrayList<>(gr.get(SharePoint.class, siteIds));
                    // Comparing b before a sorts by descending depth, so a subsite at depth 2 goes
                    // before its parent at depth 1 and the root at depth 0. All sites are deleted
                    // within one write.
                    sites.sort((a, b) -> Integer.compare(siteDepth(b), siteDepth(a)));
                    for (SharePoint site : sites) {
                        gr.remove(site);
                    }
                });
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
        remove(di, plannedForRemoval, Office365Constants.TYPE.OFFICE365_GROUP, Office365Group.class);
        remove(di, plannedForRemoval, Office365Constants.TYPE.OFFICE365_TYPE_GROUP, Office365TypeGroup.class);
    }

    /**
     * Removes all ids of one type by class in a single write, after a warning that lists them. A
     * missing or empty id set returns at once without logging.
     */
    private void remove(DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval, Office365Constants.TYPE type, Class<?> clazz) {
        Set<Long> ids = plannedForRemoval.get(type);
        if (ids == null || ids.isEmpty()) {
            return;
        }
        alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.ict.about.to.remove", ids.toString());
        try {
            gr.write(() -> gr.remove(clazz, ids));
        } catch (Throwable t) {
            // Only logged, so the caller goes on to the next type.
            alerter.error(t);
        }
    }

    /**
     * 0 for a top-level site, plus one per parent. The walk stops at 100 if the chain loops.
     */
    private static int siteDepth(SharePoint site) {
        int depth = 0;
        for (SharePoint parent = site.getParentSite(); parent != null && depth < 100; parent = parent.getParentSite()) {
            depth++;
        }
        return depth;
    }
}
