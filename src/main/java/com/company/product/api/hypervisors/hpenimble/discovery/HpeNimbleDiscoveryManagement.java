package com.company.product.api.hypervisors.hpenimble.discovery;

import com.company.product.api.hypervisors.hpenimble.discovery.dto.CreateHpeNimbleDiscoveryItemRequestDto;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.HpeNimbleDiscoveryItemListResponseDto;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.HpeNimbleDiscoveryItemResponseDto;
import com.company.product.api.hypervisors.hpenimble.discovery.dto.UpdateHpeNimbleDiscoveryItemRequestDto;

/**
 * HPE Nimble and Alletra 5000/6000 arrays of the console: add, list, edit and roll back them.
 */
public interface HpeNimbleDiscoveryManagement {

    /**
     * Adds the array and starts its first refresh; returns its id.
     */
    Long create(CreateHpeNimbleDiscoveryItemRequestDto requestDto) throws HpeNimbleDiscoveryManagementException;

    HpeNimbleDiscoveryItemResponseDto getDiscoveryItem(Long discoveryItemId) throws HpeNimbleDiscoveryManagementException;

    HpeNimbleDiscoveryItemListResponseDto getDiscoveryItems();

    void rollback(String vid) throws HpeNimbleDiscoveryManagementException;

    HpeNimbleDiscoveryItemResponseDto update(UpdateHpeNimbleDiscoveryItemRequestDto requestDto) throws HpeNimbleDiscoveryManagementException;
}
