package com.company.product.services.inventory.mining.integration;

import com.company.product.services.inventory.mining.call.GetDiscoveryItemListRequest;
import com.company.product.services.inventory.mining.dto.DiscoveryItemMiningDto;

import java.util.List;

/**
 * The discovery item list over all hypervisor types, as each database (H2, PostgreSQL) queries it.
 */
public interface InventoryMiningIntegration {

    /**
     * The page of discovery items the request's filter asks for; {@code totalCount} caps the page.
     */
    List<DiscoveryItemMiningDto> getDiscoveryItems(GetDiscoveryItemListRequest request, long totalCount);

    long countDiscoveryItems(GetDiscoveryItemListRequest request);
}
