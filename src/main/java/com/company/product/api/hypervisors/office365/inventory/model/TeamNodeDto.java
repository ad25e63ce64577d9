package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a Microsoft Teams team.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class TeamNodeDto extends InventoryNodeImpl {
    /** Licensed users (licensed unit uuids) this object counts. */
    private Set<String> licensedUnitIds;
    /** The vid of the Microsoft 365 account. */
    private String discoveryItemVid;
    private String guid;
    private String webUrl;

    public TeamNodeDto(Set<String> licensedUnitIds, String discoveryItemVid, String guid, String webUrl) {
        this.licensedUnitIds = licensedUnitIds;
        this.discoveryItemVid = discoveryItemVid;
        this.guid = guid;
        this.webUrl = webUrl;
    }

    /** Channels; only filled when extended info was asked for. */
    private TeamExtendedNodeInfo teamExtendedNodeInfo;
}
