/*
 * Runs after a discovery item's refresh and sorts each stored object the refresh did not touch
 * into merely unreachable or gone. run goes through the object types in turn inside one write and
 * filters each object with isStale against the refresh timestamp. When the object's service was
 * chosen, it asks Graph through exists whether the object is still there. mark then saves the
 * resulting condition and logs it, and it adds the ids of gone objects to the map that run
 * returns.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem.DISCOVERY_SERVICE;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * After a refresh, looks at the stored objects of a discovery item that the refresh did not
 * update (updated before its start). An object that Graph no longer has, or whose service is no
 * longer discovered, is marked NOT_FOUND and planned for removal; one that still exists (skipped,
 * e.g. no licence or throttled) is marked INACCESSIBLE. The plan maps each type to the ids.
 */
@Component("Office365MarkInventoryItemsOperation")
public class MarkInventoryItemsOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    /**
     * The timestamp must be the refresh start, so that every object the refresh saved after it is
     * left alone. The returned map has a key only for types that got at least one NOT_FOUND
     * object. Any failure inside the write surfaces as Office365DiscoveryServiceException, and no
     * map is returned.
     */
    public Map<HasTypeId, Set<Long>> run(final Office365DiscoveryItem discoveryItem,
                                         final ExchangeGraphService exchangeGraphService,
                                         final List<DISCOVERY_SERVICE> discoveryServices,
                                         final DateTime timestamp) throws Office365DiscoveryServiceException {
        // Declared outside the write lambda so that run can return it once the write has ended;
        // mark fills it from inside.
        final Map<HasTypeId, Set<Long>> plannedForRemoval = new HashMap<>();
        try {
            // Every mark and save of every type happens in this single write block, so the Graph
            // existence checks also run while it is open.
            gr.write(() -> {
                Office365DiscoveryItem di = gr.reattach(discoveryItem);
                // One flag per chosen service. When the flag is false, && short-circuits before
                // exists, so the object is marked NOT_FOUND without a Graph call.
                boolean userMailboxes = discoveryServices.contains(DISCOVERY_SERVICE.EXCHANGE_ONLINE);
                boolean groupMailboxes = discoveryServices.contains(DISCOVERY_SERVICE.EXCHANGE_ONLINE_GROUP);
                boolean oneDrives = discoveryServices.contains(DISCOVERY_SERVICE.ONE_DRIVE);
                boolean sites = discoveryServices.contains(DISCOVERY_SERVICE.SHARE_POINT);
                boolean teams = discoveryServices.contains(DISCOVERY_SERVICE.TEAM);

                // A group-owned mailbox counts as discovered only when group mailboxes are chosen,
                // and a user mailbox only when user mailboxes are. Graph is then asked for the
                // owning group or user by the mailbox guid.
                for (ExchangeMailbox mailbox : gr.getMultipleByAttribute(ExchangeMailbox.class, null, ExchangeMailbox.COLUMN_DI, di)) {
                    if (isStale(mailbox.getUpdated(), timestamp)) {
                        boolean group = Office365Constants.OWNER_TYPE.GROUP.equals(mailbox.getOwnerType());
                        boolean discovered = group ? groupMailboxes : userMailboxes;
                        mark(di, mailbox, Office365Constants.TYPE.OFFICE365_EXCHANGE_MAILBOX, discovered && exists(() -> group
                                ? exchangeGraphService.getGroupById(mailbox.getGuid()) != null
                                : exchangeGraphService.getUserById(mailbox.getGuid()) != null), plannedForRemoval);
                    }
                }
                // A group drive stays discovered if either group mailboxes or OneDrives are
                // chosen. With only EXCHANGE_ONLINE_GROUP chosen, a group drive is still checked
                // while a user drive is marked NOT_FOUND. A drive without an owner id is NOT_FOUND
                // with no Graph call.
                for (OneDrive drive : gr.getMultipleByAttribute(OneDrive.class, null, OneDrive.COLUMN_DI, di)) {
                    if (isStale(drive.getUpdated(), timestamp)) {
                        boolean group = Office365Constants.OWNER_TYPE.GROUP.equals(drive.getOwnerType());
                        boolean discovered = group ? groupMailboxes || oneDrives : oneDrives;
                        mark(di, drive, Office365Constants.TYPE.OFFICE365_ONE_DRIVE, discovered && drive.getOwnerId() != null && exists(() -> group
                                ? exchangeGraphService.isGroupOneDriveExist(drive.getOwnerId())
                                : exchangeGraphService.isUserOneDriveExist(drive.getOwnerId())), plannedForRemoval);
                    }
                }
                for (SharePoint site : gr.getMultipleByAttribute(SharePoint.class, null, SharePoint.COLUMN_DI, di)) {
                    if (isStale(site.getUpdated(), timestamp)) {
                        mark(di, site, Office365Constants.TYPE.OFFICE365_SHARE_POINT,
                                sites && exists(() -> exchangeGraphService.isSharePointSiteExist(site.getGuid())), plannedForRemoval);
                    }
                }
                for (Team team : gr.getMultipleByAttribute(Team.class, null, Team.COLUMN_DI, di)) {
                    if (isStale(team.getUpdated(), timestamp)) {
                        mark(di, team, Office365Constants.TYPE.OFFICE365_TEAM,
                                teams && exists(() -> exchangeGraphService.isTeamExist(team.getGuid())), plannedForRemoval);
                    }
                }
                // A second pass over the teams. Channels are judged only under teams this refresh
                // updated, since for those the refresh read the channel list; channels under a
                // stale team are not changed here.
                for (Team team : gr.getMultipleByAttribute(Team.class, null, Team.COLUMN_DI, di)) {
                    if (isStale(team.getUpdated(), timestamp)) {
                        continue;
                    }
                    for (TeamChannel channel : gr.getMultipleByAttribute(TeamChannel.class, null, "team", team)) {
                        if (isStale(channel.getUpdated(), timestamp)) {
                            // The refresh read the team's channels; one it did not see is gone.
                            mark(di, channel, Office365Constants.TYPE.OFFICE365_TEAM_CHANNEL, false, plannedForRemoval);
                        }
                    }
                }
                // Groups have no service flag, so every stale group is checked against Graph.
                for (Office365Group group : gr.getMultipleByAttribute(Office365Group.class, null, Office365Group.COLUMN_DI, di)) {
                    if (isStale(group.getUpdated(), timestamp)) {
                        mark(di, group, Office365Constants.TYPE.OFFICE365_GROUP,
                                exists(() -> exchangeGraphService.getGroupById(group.getGuid()) != null), plannedForRemoval);
                    }
                }
                for (Office365TypeGroup typeGroup : gr.getMultipleByAttribute(Office365TypeGroup.class, null, Office365TypeGroup.COLUMN_DI, di)) {
                    if (isStale(typeGroup.getUpdated(), timestamp)) {
                        // Type groups are (re)discovered for every chosen service; a stale one
                        // belongs to a service no longer chosen.
                        mark(di, typeGroup, Office365Constants.TYPE.OFFICE365_TYPE_GROUP, false, plannedForRemoval);
                    }
                }
            });
            return plannedForRemoval;
        } catch (Throwable t) {
            // Every failure, checked or not, is wrapped, so callers see a single exception type.
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Null counts as stale. The comparison is strict: with timestamp T, an object updated at T
     * minus one second is stale, while one updated exactly at T or later is not.
     */
    private static boolean isStale(DateTime updated, DateTime timestamp) {
        return updated == null || updated.isBefore(timestamp);
    }

    private interface ExistenceCheck {
        boolean exists() throws Exception;
    }

    /**
     * A failing check counts as "exists", so a Graph outage never removes inventory.
     */
    private boolean exists(ExistenceCheck check) {
        try {
            return check.exists();
        } catch (Throwable t) {
            // The failure is only logged. Returning true marks the object INACCESSIBLE and keeps
            // it out of the plan.
            alerter.error(t);
            return true;
        }
    }

    /**
     * Sets the condition and saves the item within the caller's write block. Ids are kept in one
     * HashSet per type, so an id marked twice is stored once.
     */
    private <T extends Hierarchical> void mark(Office365DiscoveryItem di, T item, Office365Constants.TYPE type, boolean stillExists,
                                               Map<HasTypeId, Set<Long>> plannedForRemoval) {
        if (stillExists) {
            item.setCondition(Hierarchical.CONDITION.INACCESSIBLE);
        } else {
            item.setCondition(Hierarchical.CONDITION.NOT_FOUND);
            plannedForRemoval.computeIfAbsent(type, k -> new HashSet<>()).add(item.getId());
        }
        gr.save(item);
        // The message carries the name and the new condition, e.g. a site named Sales gives "Sales
        // -> NOT_FOUND".
        alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.item.status.change",
                item.getName() + " -> " + item.getCondition());
    }
}
