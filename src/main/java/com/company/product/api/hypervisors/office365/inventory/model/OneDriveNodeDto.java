/*
 * Describes one OneDrive in the Microsoft 365 inventory tree: the licensed users it counts
 * against, the account it came from, its owner and its size figures. The all-arguments constructor
 * fills every field declared here, while the no-argument one and the chained setters build a node
 * piece by piece.
 */
package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import java.util.Set;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a OneDrive (sizes in bytes).
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class OneDriveNodeDto extends InventoryNodeImpl {
    /** Licensed users (licensed unit uuids) this object counts. */
    private Set<String> licensedUnitIds;
    /** The vid of the Microsoft 365 account. */
    private String discoveryItemVid;
    private String guid;
    private String webUrl;
    private String ownerId;
    private String ownerName;
    private String driveType;
    private String storageState;
    /**
     * Boxed Long values, so each may be null when not set, unlike a primitive.
     */
    private Long totalSize;
    private Long deletedSize;
    private Long usedSize;
    private Long remainingSize;

    /**
     * Assigns each argument to the field of the same name; nulls pass through unchanged, and the
     * inherited fields are left for the setters.
     */
    public OneDriveNodeDto(Set<String> licensedUnitIds, String discoveryItemVid, String guid, String webUrl, String ownerId, String ownerName, String driveType, String storageState, Long totalSize, Long deletedSize, Long usedSize, Long remainingSize) {
        this.licensedUnitIds = licensedUnitIds;
        this.discoveryItemVid = discoveryItemVid;
        this.guid = guid;
        this.webUrl = webUrl;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.driveType = driveType;
        this.storageState = storageState;
        this.totalSize = totalSize;
        this.deletedSize = deletedSize;
        this.usedSize = usedSize;
        this.remainingSize = remainingSize;
    }
}
