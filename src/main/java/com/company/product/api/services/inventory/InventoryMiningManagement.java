package com.company.product.api.services.inventory;

import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.call.GetDiscoveryItemListResponse;

/**
 * Remote API of the discovery item list: one page of the discovery items of every hypervisor type,
 * sorted, whose name or item type contains a text (all when none is given).
 */
public interface InventoryMiningManagement {

    GetDiscoveryItemListResponse getDiscoveryItemList(GetDiscoveryItemListRequest request) throws InventoryManagementException;
}
