package com.company.product.api.hypervisors.nas.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.NoArgsConstructor;

/**
 * Inventory node of a NAS discovery item.
 */
@NoArgsConstructor
public class NasDiscoveryItemNodeDto extends InventoryNodeImpl {
}
