package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a SharePoint site.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class SharePointNodeDto extends InventoryNodeImpl {
    /** Licensed users (licensed unit uuids) this object counts. */
    private Set<String> licensedUnitIds;
    /** The vid of the Microsoft 365 account. */
    private String discoveryItemVid;
    private String guid;
    private String siteId;
    private String siteUrl;
    private String webId;
    private String driveId;
    /** Size of the site's document library in bytes. */
    private Long size;
    /** The vid of the site collection the site belongs to (its own for a top-level site). */
    private String topLevelSiteVid;

    public SharePointNodeDto(Set<String> licensedUnitIds, String discoveryItemVid, String guid, String siteId, String siteUrl, String webId, String driveId, Long size, String topLevelSiteVid) {
        this.licensedUnitIds = licensedUnitIds;
        this.discoveryItemVid = discoveryItemVid;
        this.guid = guid;
        this.siteId = siteId;
        this.siteUrl = siteUrl;
        this.webId = webId;
        this.driveId = driveId;
        this.size = size;
        this.topLevelSiteVid = topLevelSiteVid;
    }

    /** Subsites and type group; only filled when extended info was asked for. */
    private SharePointExtendedNodeInfo sharePointExtendedNodeInfo;
}
