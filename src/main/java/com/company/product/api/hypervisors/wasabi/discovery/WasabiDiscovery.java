package com.company.product.api.hypervisors.wasabi.discovery;

import com.company.product.api.hypervisors.wasabi.discovery.dto.CreateWasabiDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.wasabi.discovery.dto.GetWasabiDiscoveryItemStatesResponseDto;
import com.company.product.api.hypervisors.wasabi.discovery.dto.UpdateWasabiDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.wasabi.discovery.dto.WasabiDiscoveryItemDto;

/**
 * Wasabi accounts of the console: add, edit, roll back, list and refresh them.
 */
public interface WasabiDiscovery {

    /**
     * Adds the account and starts its first refresh; returns its id.
     */
    Long create(CreateWasabiDiscoveryItemRequestDto request) throws WasabiDiscoveryException;

    void update(UpdateWasabiDiscoveryItemRequestDto request) throws WasabiDiscoveryException;

    void rollback(String vid) throws WasabiDiscoveryException;

    GetWasabiDiscoveryItemStatesResponseDto getDiscoveryItems() throws WasabiDiscoveryException;

    WasabiDiscoveryItemDto getDiscoveryItem(Long id) throws WasabiDiscoveryException;

    /**
     * Refreshes every Wasabi account in the background.
     */
    void refreshAll() throws WasabiDiscoveryException;
}
