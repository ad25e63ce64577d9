package com.company.product.api.hypervisors.wasabi.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.NoArgsConstructor;

/**
 * Inventory node of a Wasabi region (a leaf of the Wasabi tree; buckets are listed separately).
 */
@NoArgsConstructor
public class WasabiRegionNodeDto extends InventoryNodeImpl {

    public WasabiRegionNodeDto(Long identifier, String name) {
        super(identifier, name);
    }
}
