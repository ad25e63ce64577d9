/*
 * Turns Office 365 discovery model objects into inventory node DTOs, with one overloaded create
 * method per model type, chosen at compile time by the argument's static type. Most overloads copy
 * identifier, vid, name and accessibility, mark the node replicable with flags 0, and collect
 * licensed unit identifiers into a set of UUID strings. Parent links are carried as vids of the
 * discovery item, the mailbox or the top-level site. When fillInExtendedInfo is true, the
 * SharePoint and Team overloads query the injected services and attach sub-site vids or channel
 * DTOs. The Team overload builds its channel DTOs by calling the TeamChannel overload with
 * extended info turned off.
 */
package com.company.product.hypervisors.office365.inventory.facade.factory;

import com.company.product.api.hypervisors.office365.inventory.model.ExchangeFolderNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.ExchangeMailboxNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.Office365DiscoveryItemNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.Office365GroupNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.Office365TypeGroupNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.OneDriveNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.SharePointExtendedNodeInfo;
import com.company.product.api.hypervisors.office365.inventory.model.SharePointNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.TeamChannelNodeDto;
import com.company.product.api.hypervisors.office365.inventory.model.TeamExtendedNodeInfo;
import com.company.product.api.hypervisors.office365.inventory.model.TeamNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365Group;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.OneDrive;
import com.company.product.hypervisors.office365.discovery.core.model.SharePoint;
import com.company.product.hypervisors.office365.discovery.core.model.Team;
import com.company.product.hypervisors.office365.discovery.core.model.TeamChannel;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamChannelService;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.licensing.utils.LicensingUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose create overloads are protected. Which overload runs depends on the declared
 * type of the model argument, not on its runtime class.
 */
@Component
public class Office365InventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * Used only by the SharePoint overload, and only when extended info is requested, to list the
     * sites that share a top-level site.
     */
    @Autowired
    private SharePointService sharePointService;
    /**
     * Used only by the Team overload, and only when extended info is requested, to fetch the
     * team's channels.
     */
    @Autowired
    private TeamChannelService teamChannelService;

    /**
     * fillInExtendedInfo is ignored. The node also carries the item's Teams export API setting,
     * which no other overload sets.
     */
    protected InventoryNode create(Office365DiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        return new Office365DiscoveryItemNodeDto()
            .setEnabledTeamsExportApi(discoveryItem.isEnabledTeamsExportApi())
            .setIdentifier(discoveryItem.getId())
            .setVid(InventoryTypeService.toVid(discoveryItem))
            .setName(discoveryItem.getName())
            .setAccessible(discoveryItem.isAccessible())
            .setReplicable(true)
            .setFlags(0L);

    }

    protected InventoryNode create(ExchangeMailbox mailbox, boolean fillInExtendedInfo)
        throws Office365DiscoveryServiceException {
        // A null identifier list yields an empty set rather than null, so the DTO always receives
        // a set. Because it is a set, two identifiers with the same UUID string collapse into one
        // entry.
        Set<String> lids = new HashSet<>();
        if (mailbox.getLicensedUnitIdentifiers() != null) {
            for (LicensedUnitIdentifier identifier : mailbox.getLicensedUnitIdentifiers()) {
                lids.add(identifier.toUuid());
            }
        }

        // The second argument links the mailbox to its discovery item by vid. getUserType() and
        // getMailboxType() must be non-null, because toString() is called on both.
        ExchangeMailboxNodeDto node = new ExchangeMailboxNodeDto(
            lids,
            InventoryTypeService.toVid(mailbox.getDiscoveryItem()),
            mailbox.getSize(),
            mailbox.getGuid(),
            mailbox.getUserPrincipalName(),
            mailbox.isHasLicense(),
            mailbox.isRestNotSupported(),
            mailbox.getUserType()
                .toString(), mailbox.getMailboxType()
            .toString(), mailbox.isHasNoMember()
        );

        // Owner type is set after construction rather than passed to the constructor, and it too
        // must be non-null for toString() to work.
        node.setOwnerType(mailbox.getOwnerType().toString());

        // The sub type comes from the mailbox's type group, the same source that resolveSubType in
        // the type provider uses for mailboxes.
        return node
            .setIdentifier(mailbox.getId())
            .setVid(InventoryTypeService.toVid(mailbox))
            .setName(mailbox.getName())
            .setAccessible(mailbox.isAccessible())
            .setReplicable(true)
            .setFlags(0L)
            .setSubType(InventoryTypeService.getSubType(mailbox.getOffice365TypeGroup()));
    }

    /**
     * A folder node records only its parent mailbox's vid beyond the common fields.
     * fillInExtendedInfo is ignored.
     */
    protected InventoryNode create(ExchangeFolder folder, boolean fillInExtendedInfo) {
        ExchangeFolderNodeDto node = new ExchangeFolderNodeDto(
            InventoryTypeService.toVid(folder.getMailbox())
        );

        return node
            .setIdentifier(folder.getId())
            .setVid(InventoryTypeService.toVid(folder))
            .setName(folder.getName())
            .setAccessible(folder.isAccessible())
            .setReplicable(true)
            .setFlags(0L);

    }

    /**
     * The identifier and name go through the constructor. Only vid, sub type and accessibility are
     * set here; replicable and flags are not set, so they keep whatever the DTO holds by default.
     */
    protected InventoryNode create(Office365TypeGroup typeGroup, boolean fillInExtendedInfo) {
        Office365TypeGroupNodeDto node = new Office365TypeGroupNodeDto(
            typeGroup.getId(),
            typeGroup.getName()
        );

        return node
            .setVid(InventoryTypeService.toVid(typeGroup))
            .setSubType(InventoryTypeService.getSubType(typeGroup))
            .setAccessible(typeGroup.isAccessible());
    }

    protected InventoryNode create(OneDrive oneDrive, boolean fillInExtendedInfo)
        throws Office365DiscoveryServiceException {
        // Same identifier collection as for mailboxes: a null list gives an empty set, and
        // duplicate UUIDs collapse.
        Set<String> lids = new HashSet<>();
        if (oneDrive.getLicensedUnitIdentifiers() != null) {
            for (LicensedUnitIdentifier identifier : oneDrive.getLicensedUnitIdentifiers()) {
                lids.add(identifier.toUuid());
            }
        }

        // Drive type is required, since name() is called on it, while storage state is optional
        // and is passed as null when absent.
        OneDriveNodeDto node = new OneDriveNodeDto(
            lids,
            InventoryTypeService.toVid(oneDrive.getDiscoveryItem()),
            oneDrive.getGuid(),
            oneDrive.getWebUrl(),
            oneDrive.getOwnerId(),
            oneDrive.getOwnerName(),
            oneDrive.getDriveType().name(),
            oneDrive.getStorageState() != null ? oneDrive.getStorageState().name() : null,
            oneDrive.getTotalSize(),
            oneDrive.getDeletedSize(),
            oneDrive.getUsedSize(),
            oneDrive.getRemainingSize()
        );

        return node
            .setIdentifier(oneDrive.getId())
            .setVid(InventoryTypeService.toVid(oneDrive))
            .setName(oneDrive.getName())
            .setAccessible(oneDrive.isAccessible())
            .setReplicable(true)
            .setFlags(0L)
            .setSubType(InventoryTypeService.getSubType(oneDrive.getOffice365TypeGroup()));
    }

    protected InventoryNode create(SharePoint sharePoint, boolean fillInExtendedInfo)
        throws Office365DiscoveryServiceException {
        // Same identifier collection as for mailboxes.
        Set<String> lids = new HashSet<>();
        if (sharePoint.getLicensedUnitIdentifiers() != null) {
            for (LicensedUnitIdentifier identifier : sharePoint.getLicensedUnitIdentifiers()) {
                lids.add(identifier.toUuid());
            }
        }

        // A site without a top-level site is its own top-level site.
        SharePoint topLevelSite = sharePoint.getTopLevelSite() == null ? sharePoint : sharePoint.getTopLevelSite();

        // The last argument is the top-level site's vid. For a site without a top-level site this
        // equals the site's own vid.
        SharePointNodeDto node = new SharePointNodeDto(
            lids,
            InventoryTypeService.toVid(sharePoint.getDiscoveryItem()),
            sharePoint.getGuid(),
            sharePoint.getSiteId(),
            sharePoint.getSiteUrl(),
            sharePoint.getWebId(),
            sharePoint.getDriveId(),
            sharePoint.getSize(),
            InventoryTypeService.toVid(topLevelSite)
        );

        // The sub-site list is fetched for the top-level site, not for this site. Every site in
        // the same tree therefore gets the same list, and an empty service result gives an empty,
        // non-null list.
        if (fillInExtendedInfo) {
            SharePointExtendedNodeInfo extendedNodeInfo = new SharePointExtendedNodeInfo();
            List<SharePoint> subSites = sharePointService.getByTopLevelSite(topLevelSite);
            List<String> subSiteVids = new ArrayList<>();
            for (SharePoint site : subSites) {
                subSiteVids.add(InventoryTypeService.toVid(site));
            }
            extendedNodeInfo.setSubSites(subSiteVids);
            // The type group link is set only in extended info. The sub type below is still set
            // either way.
            extendedNodeInfo.setTypeGroupVid(
                InventoryTypeService.toVid(sharePoint.getOffice365TypeGroup())
            );
            node.setSharePointExtendedNodeInfo(extendedNodeInfo);
        }

        return node.setIdentifier(sharePoint.getId())
            .setVid(InventoryTypeService.toVid(sharePoint))
            .setName(sharePoint.getName())
            .setAccessible(sharePoint.isAccessible())
            .setReplicable(true)
            .setFlags(0L)
            .setSubType(InventoryTypeService.getSubType(sharePoint.getOffice365TypeGroup()));
    }

    protected InventoryNode create(Office365Group group, boolean fillInExtendedInfo)
        throws Office365DiscoveryServiceException {
        // The group overload delegates identifier collection to LicensingUtils instead of using
        // the inline loop the other overloads use.
        Set<String> lids = LicensingUtils.collectLidSet(group.getLicensedUnitIdentifiers());

        Office365GroupNodeDto node = new Office365GroupNodeDto(
            lids,
            InventoryTypeService.toVid(group.getDiscoveryItem()),
            group.getGuid(),
            group.getMail(),
            group.getMail(),
            group.getMailEnabled()
        );
        // Group nodes are the only ones that also get a description.
        return node.setIdentifier(group.getId())
            .setVid(InventoryTypeService.toVid(group))
            .setName(group.getName())
            .setDescription(group.getDescription())
            .setAccessible(group.isAccessible())
            .setReplicable(true)
            .setFlags(0L);
    }

    protected InventoryNode create(Team team, boolean fillInExtendedInfo)
        throws Office365DiscoveryServiceException {

        // Same identifier collection as for mailboxes.
        Set<String> lids = new HashSet<>();
        if (team.getLicensedUnitIdentifiers() != null) {
            for (LicensedUnitIdentifier identifier : team.getLicensedUnitIdentifiers()) {
                lids.add(identifier.toUuid());
            }
        }

        TeamNodeDto node = new TeamNodeDto(
            lids,
            InventoryTypeService.toVid(team.getDiscoveryItem()),
            team.getGuid(),
            team.getWebUrl()
        );

        // Each channel is built through the TeamChannel overload with fillInExtendedInfo false.
        // The cast holds because that overload always returns a TeamChannelNodeDto.
        if (fillInExtendedInfo) {
            TeamExtendedNodeInfo extendedNodeInfo = new TeamExtendedNodeInfo();
            List<TeamChannel> channels = teamChannelService.getByTeam(team);
            List<TeamChannelNodeDto> channelNodeDtos = new ArrayList<>();
            for (TeamChannel channel : channels) {
                TeamChannelNodeDto teamChannelNodeDto = (TeamChannelNodeDto) create(channel, false);
                channelNodeDtos.add(teamChannelNodeDto);
            }
            extendedNodeInfo.setChannels(channelNodeDtos);

            node.setTeamExtendedNodeInfo(extendedNodeInfo);
        }

        return node
            .setIdentifier(team.getId())
            .setVid(InventoryTypeService.toVid(team))
            .setName(team.getName())
            .setAccessible(team.isAccessible())
            .setReplicable(true)
            .setFlags(0L);
    }

    protected InventoryNode create(TeamChannel channel, boolean fillInExtendedInfo)
        throws Office365DiscoveryServiceException {

        // A channel node holds only its GUID on top of the common fields, and fillInExtendedInfo
        // is ignored.
        TeamChannelNodeDto node = new TeamChannelNodeDto(channel.getGuid());

        return node
            .setIdentifier(channel.getId())
            .setVid(InventoryTypeService.toVid(channel))
            .setName(channel.getName())
            .setAccessible(channel.isAccessible())
            .setReplicable(true)
            .setFlags(0L);
    }
}
