package com.company.product.api.hypervisors.nas.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.NoArgsConstructor;

/**
 * Inventory node of the group the file shares are listed under.
 */
@NoArgsConstructor
public class NasGroupNodeDto extends InventoryNodeImpl {

    public NasGroupNodeDto(Long identifier, String name) {
        super(identifier, name);
    }
}
