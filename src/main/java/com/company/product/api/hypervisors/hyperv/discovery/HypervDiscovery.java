package com.company.product.api.hypervisors.hyperv.discovery;

import com.company.product.api.hypervisors.hyperv.discovery.dto.CreateHypervDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.hyperv.discovery.dto.GetHypervDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.hyperv.discovery.dto.HypervDiscoveryItemDto;
import com.company.product.api.hypervisors.hyperv.discovery.dto.UpdateHypervDiscoveryItemRequestDto;

/**
 * The console's Hyper-V hosts and clusters: listing, adding, editing and rolling back an edit.
 */
public interface HypervDiscovery {

    GetHypervDiscoveryItemStatesResponseDto getDiscoveryItems() throws HypervDiscoveryException;

    HypervDiscoveryItemDto getDiscoveryItem(Long id) throws HypervDiscoveryException;

    void updateLastViewed(Long id) throws HypervDiscoveryException;

    /**
     * Adds the item and starts its first refresh; returns its id.
     */
    Long create(CreateHypervDiscoveryItemRequestDto request) throws HypervDiscoveryException;

    void update(UpdateHypervDiscoveryItemRequestDto request) throws HypervDiscoveryException;

    void rollback(String vid) throws HypervDiscoveryException;
}
