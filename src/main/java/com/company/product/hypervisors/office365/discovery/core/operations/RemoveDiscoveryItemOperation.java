/*
 * Deletes every object stored under a discovery item as its part of the AbstractRemoveOperation
 * removal flow. removeDiscoveryItemContents does all deletes in one write, in an order where each
 * object goes before anything it refers to. Sites and type groups are sorted by how deep they sit
 * under their parents.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeFolderService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.operation.AbstractRemoveOperation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removal of a Microsoft 365 discovery item with everything discovered through it, checked
 * against the jobs that use it.
 */
@Component("Office365RemoveDiscoveryItemOperation")
public class RemoveDiscoveryItemOperation extends AbstractRemoveOperation<Office365DiscoveryItem> {

    /**
     * Used to delete the mailboxes' folders before the mailboxes themselves.
     */
    @Autowired
    private ExchangeFolderService exchangeFolderService;

    /**
     * Removes the discovered objects children first: teams (with their channels), mailbox folders, mailboxes,
     * drives, subsites before their top-level sites, groups, then type groups below their parents.
     * handleFailure of the refresh calls it for a new item whose first refresh failed.
     */
    @Override
    protected void removeDiscoveryItemContents(final Office365DiscoveryItem discoveryItem) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                Office365DiscoveryItem di = gr.reattach(discoveryItem);
                // An item that no longer reattaches has nothing left to remove.
                if (di == null) {
                    return;
                }
                // Channels belong to their team (cascade), so removing the teams removes them.
                gr.remove(gr.getMultipleByAttribute(Team.class, null, Team.COLUMN_DI, di));
                // Folders refer to their mailbox, so they are removed before the mailboxes.
                List<ExchangeMailbox> mailboxes = gr.getMultipleByAttribute(ExchangeMailbox.class, null, ExchangeMailbox.COLUMN_DI, di);
                exchangeFolderService.removeByMailboxes(mailboxes);
                gr.remove(mailboxes);
                gr.remove(gr.getMultipleByAttribute(OneDrive.class, null, OneDrive.COLUMN_DI, di));
                List<SharePoint> sites = new ArrayList<>(gr.getMultipleByAttribute(SharePoint.class, null, SharePoint.COLUMN_DI, di));
                // Deepest first: a root site (depth 0), its subsite (1) and that subsite's child
                // (2) are removed in the order 2, 1, 0, so no parent goes before its children. The
                // sort works on a copy and leaves the resolver's list as it was.
                sites.sort(Comparator.comparingInt(RemoveDiscoveryItemOperation::siteDepth).reversed());
                gr.remove(sites);
                gr.remove(gr.getMultipleByAttribute(Office365Group.class, null, Office365Group.COLUMN_DI, di));
                List<Office365TypeGroup> typeGroups = new ArrayList<>(gr.getMultipleByAttribute(Office365TypeGroup.class, null,
                        Office365TypeGroup.COLUMN_DI, di));
                // The same deepest-first order, applied to type groups under their parent type
                // groups.
                typeGroups.sort(Comparator.comparingInt(RemoveDiscoveryItemOperation::typeGroupDepth).reversed());
                gr.remove(typeGroups);
            });
        } catch (Throwable t) {
            // Any failure, from reads or deletes, is wrapped in the exception type that the base
            // class declares.
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    private static int siteDepth(SharePoint site) {
        int depth = 0;
        // Counts parents up to the top. The cap of 100 ends the walk if the parent chain loops.
        for (SharePoint parent = site.getParentSite(); parent != null && depth < 100; parent = parent.getParentSite()) {
            depth++;
        }
        return depth;
    }

    private static int typeGroupDepth(Office365TypeGroup typeGroup) {
        int depth = 0;
        for (Office365TypeGroup parent = typeGroup.getParentTypeGroup(); parent != null && depth < 100; parent = parent.getParentTypeGroup()) {
            depth++;
        }
        return depth;
    }
}
