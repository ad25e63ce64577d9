package com.company.product.api.services.inventory.model;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A node of a backup repository's listing: one backup (backup object), with the item it was taken of
 * and its last recovery point.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class BackupObjectNode extends InventoryNodeImpl {

    private String repositoryVid;
    private String sourceVid;
    private String description;
    private Long lastSavepointDate;
    private Integer savepointCount;
}
