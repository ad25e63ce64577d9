package com.company.product.api.hypervisors.aws.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.NoArgsConstructor;

/**
 * Inventory node of an AWS region; its children are the region's EC2 instances.
 */
@NoArgsConstructor
public class RegionNodeDto extends InventoryNodeImpl {

    public RegionNodeDto(Long identifier, String name) {
        super(identifier, name);
    }
}
