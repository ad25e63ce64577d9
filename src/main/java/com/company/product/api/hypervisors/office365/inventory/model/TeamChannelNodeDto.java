/*
 * Inventory node of one team channel; TeamExtendedNodeInfo lists these under a team.
 */
package com.company.product.api.hypervisors.office365.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a channel of a team.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class TeamChannelNodeDto extends InventoryNodeImpl {
    private String guid;

    /**
     * Sets only the guid; the inherited fields are set separately.
     */
    public TeamChannelNodeDto(String guid) {
        this.guid = guid;
    }
}
